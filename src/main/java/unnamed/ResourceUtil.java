/*
 * Base of the game canvas: screen size and fonts, the image pack and its lazy decoding, key
 * mapping, small drawing helpers, word wrapping with a scroll line, string splitting, and the
 * record store and jar resource helpers the rest of the package reaches through static calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public abstract class ResourceUtil extends Canvas {
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static Font bodyFont = null;
   public static Font titleFont = null;
   /**
    * Marquee speed in thousandths of the even font height moved per paint.
    */
   public static int scrollSpeed = 100;
   /**
    * Milliseconds per frame of the game loop thread.
    */
   public static int frameTime = 100;
   /**
    * Speed tier of the device; only values above 250 shorten the dice bounce.
    */
   public static int screenTier = 0;
   /**
    * Every image of the pack by index, decoded by showScreen and never freed.
    */
   public static Image[] images = new Image[162];

   public static final int cancelKey = -7;
   public static final int confirmKeyA = FIRE;
   public static final int confirmKeyB = KEY_NUM5;
   public static final int confirmKeyC = -6;
   public static final int confirmKeyD = GAME_A;
   // The direction names are rotated: vertical lists and text scroll on left/right, side choices
   // on up/down.
   public static final int leftKeyA = UP;
   public static final int leftKeyB = KEY_NUM2;
   public static final int rightKeyA = DOWN;
   public static final int rightKeyB = KEY_NUM8;
   public static final int upKeyA = LEFT;
   public static final int upKeyB = KEY_NUM4;
   public static final int downKeyA = RIGHT;
   public static final int downKeyB = KEY_NUM6;

   /**
    * Raw PNG bytes per image index, read by loadResources; null where the pack has no image.
    */
   private byte[][] imageData = new byte[162][];
   /**
    * First wrapped line drawn by drawWrappedText, and the text it belongs to.
    */
   private int scrollLine = 0;
   private String scrolledText = null;

   public ResourceUtil() {
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   }

   /**
    * Reads each named image pack from the jar: a short count, then per image an int length and
    * that many PNG bytes, length 0 meaning no image.
    */
   public void loadResources(String[] names) {
      for (int n = 0; n < names.length; n++) {
         String name = names[n];
         if (name.startsWith("data://")) {
            name = name.substring(7);
         }

         try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
               byte[] data = new byte[in.readInt()];
               in.readFully(data);
               if (data.length > 0 && i < this.imageData.length) {
                  this.imageData[i] = data;
               }
            }

            in.close();
         } catch (Exception e) {
            System.out.println("loadResources " + name + ": " + e);
         }
      }
   }

   /**
    * Decodes every listed image that is not decoded yet.
    */
   public void showScreen(int[] ids) {
      for (int i = 0; i < ids.length; i++) {
         if (images[ids[i]] == null && this.imageData[ids[i]] != null) {
            images[ids[i]] = Image.createImage(this.imageData[ids[i]], 0, this.imageData[ids[i]].length);
         }
      }
   }

   /**
    * Soft keys, digits, star and pound come back raw; other keys become their game action when
    * they have one.
    */
   public int mapKey(int keyCode) {
      if (keyCode == cancelKey || keyCode == confirmKeyC
         || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
         return keyCode;
      }

      int action = 0;
      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      return action != 0 ? action : keyCode;
   }

   public void drawImage(Graphics g, Image img, int x, int y, int anchor) {
      if (img != null) {
         g.drawImage(img, x, y, anchor);
      }
   }

   public void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
      g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
   }

   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.drawString(s, x, y, anchor);
   }

   /**
    * Shadowed text: the shadow one pixel down and right, then the text; the caller's colour is
    * kept.
    */
   public void drawText(Graphics g, String s, int x, int y, int anchor, int shadowColor, int textColor) {
      int previousColor = g.getColor();
      g.setColor(shadowColor);
      g.drawString(s, x + 1, y + 1, anchor);
      g.setColor(textColor);
      g.drawString(s, x, y, anchor);
      g.setColor(previousColor);
   }

   public void drawLeftSoftKey(Graphics g, Image icon, String label, boolean b) {
      this.drawImage(g, icon, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
   }

   public void drawRightSoftKey(Graphics g, Image icon, String label, boolean b) {
      this.drawImage(g, icon, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Lines no wider than width in the current font: a new line at each '\n', else at the last
    * space or before a CJK character that fits, else inside the word.
    */
   public String[] wrapText(Graphics g, String text, int width) {
      Vector lines = new Vector();
      Font font = g.getFont();
      int length = text == null ? 0 : text.length();
      int start = 0;
      while (start < length) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = length;
         }

         int lineStart = start;
         int cutEnd = -1;
         int nextStart = -1;
         for (int i = start; i < end; i++) {
            if (i > lineStart && font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
               if (cutEnd <= lineStart) {
                  cutEnd = i;
                  nextStart = i;
               }

               lines.addElement(text.substring(lineStart, cutEnd));
               lineStart = nextStart;
               cutEnd = -1;
               i = lineStart - 1;
            } else if (text.charAt(i) == ' ') {
               cutEnd = i;
               nextStart = i + 1;
            } else if (text.charAt(i) >= '\u2e80') {
               cutEnd = i;
               nextStart = i;
            }
         }

         lines.addElement(text.substring(lineStart, end));
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Draws the wrapped text from the scroll line on inside (x, y, w, h); a new text starts at its
    * first line.
    */
   public void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, boolean a, boolean b) {
      if (text == null ? this.scrolledText != null : !text.equals(this.scrolledText)) {
         this.scrolledText = text;
         this.scrollLine = 0;
      }

      String[] lines = this.wrapText(g, text, w);
      if (this.scrollLine > lines.length - 1) {
         this.scrollLine = Math.max(0, lines.length - 1);
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, w, h);
      int lineHeight = g.getFont().getHeight();
      for (int line = this.scrollLine; line < lines.length && (line - this.scrollLine) * lineHeight < h; line++) {
         g.drawString(lines[line], x, y + (line - this.scrollLine) * lineHeight, Graphics.LEFT | Graphics.TOP);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public void scrollDown() {
      this.scrollLine++;
   }

   public void scrollUp() {
      if (this.scrollLine > 0) {
         this.scrollLine--;
      }
   }

   public void resetScroll() {
      this.scrollLine = 0;
   }

   /**
    * Literal split; empty leading and inner pieces are kept, and a trailing separator makes no
    * piece: "1,2," gives {"1", "2"} and "@a@" gives {"", "a"}.
    */
   public static String[] split(String s, String sep) {
      Vector pieces = new Vector();
      int start = 0;
      int index;
      while ((index = s.indexOf(sep, start)) >= 0) {
         pieces.addElement(s.substring(start, index));
         start = index + sep.length();
      }

      if (start < s.length()) {
         pieces.addElement(s.substring(start));
      }

      String[] result = new String[pieces.size()];
      pieces.copyInto(result);
      return result;
   }

   /**
    * Sets record id of the store, adding empty records until that id exists.
    */
   public static void saveRecord(String store, int id, byte[] data) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try {
         while (rs.getNextRecordID() <= id) {
            rs.addRecord(null, 0, 0);
         }

         rs.setRecord(id, data, 0, data.length);
      } finally {
         rs.closeRecordStore();
      }
   }

   /**
    * The record's bytes, empty when the record or the store is missing or the record is empty.
    */
   public static byte[] loadRecord(String store, int id) {
      byte[] data = null;
      try {
         RecordStore rs = RecordStore.openRecordStore(store, false);
         try {
            data = rs.getRecord(id);
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data == null ? new byte[0] : data;
   }

   public static boolean recordExists(String store) {
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; stores != null && i < stores.length; i++) {
         if (stores[i].equals(store)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A whole resource of the jar, such as "/roll.mid".
    */
   public static byte[] loadBytes(String name) throws Exception {
      InputStream in = ResourceUtil.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) > 0) {
         out.write(buffer, 0, read);
      }

      in.close();
      return out.toByteArray();
   }
}
