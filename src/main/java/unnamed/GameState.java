/*
 * Holds a set of integer game fields, picks one entry from an option array by a numbered rule, and
 * turns the fields into a comma-separated string and back. pick reads the host's board, indexed by
 * the cursor field, so cursor must hold a board position for rule 3.
 */
package unnamed;

public final class GameState
{
	public int nameIndex= 0;
	public int row= 0;
	public int aiLevel= 1;

	public int cursor= 0;
	public int money= 0;
	public int lastChoice= -1;
	public int[] slots= new int[3];
	public int count= 0;
	public int score= 0;
	public int status= 0;
	public int bonus= 0;
	public int level= 0;
	public int direction= 1;

	public GameState(){}

	/**
	 * Returns -1 for null or empty options and for any rule without a case, such as 2; every other
	 * case returns one of the given options.
	 */
	public final int pick(MonopolyGame host,int rule,int [] options)
	{
		int selected= -1;
		if((options==null)||(options.length==0))
			return selected;
		int idx,row;
		switch(rule)
		{
			case 0:
			{
				if((options==null)||(options.length<1))
					System.out.println("Not enough options! length="+options.length);
				else
					selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
			case 1:
			{
				selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
			case 3:
			{
				// prefer a target plot of category 0 or 4 that is free or owned by the current player,
				// otherwise one of categories 1, 5, 6, 7 or 8
				for(idx= 0;(idx<options.length)&&(selected==-1);++idx)
				{
					// Each option is an offset from cursor, wrapped around the board: cursor 38,
					// option 4, board length 40 gives row 2.
					row= (cursor+options[idx])%host.board.length;
					// Column 0 holds a category and column 5 holds an owner; a row matches when
					// its category is 0 or 4 and column 5 equals currentPlayer or -1, or when its
					// category is 1, 5, 6, 7 or 8. The loop stops at the first match.
					if(((host.board[row][0]==0)||
						 (host.board[row][0]==4))
							&&((host.board[row][5]==host.currentPlayer)||
								 (host.board[row][5]==-1)))
						selected= options[idx];
					else if((host.board[row][0]==1)||
						(host.board[row][0]==7)||
						  (host.board[row][0]==6)||
							 (host.board[row][0]==8)||
								(host.board[row][0]==5))
						selected= options[idx];
				}
				// When no option lands on a matching row, rule 3 falls back to a random pick like
				// the other rules.
				if(selected==-1)
					selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
			case 4:
			{
				selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
			case 5:
			{
				selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
			case 6:
			{
				selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
			case 7:
			{
				selected= options[MonopolyGame.randomBetween(0,options.length)];
			}
			break;
		}
		return selected;
	}

	/**
	 * Writes 16 comma-separated integers with a trailing comma; load must read fields back in this
	 * same order.
	 */
	public final String save()
	{
		String stm= nameIndex+","+
					row+","+
					aiLevel+","+
					cursor+","+
					money+","+
					count+",";
		for(int idx= 0;idx<3;++idx)
			stm= stm+slots[idx]+",";
		return stm+score+","+
							status+","+
							bonus+","+
							level+","+
							direction+","+
							lastChoice+",";
	}

	/**
	 * Parses every piece as an integer, then assigns fields in save's order, reading fifteen
	 * values. A non-numeric piece or too few pieces throws and gives false, but any fields already
	 * assigned before the failure keep their new values.
	 */
	public final boolean load(String load)
	{
		String[] pieces= null;
		int[] values= null;
		int idx= 0;
		boolean success= true;
		try
		{
			pieces= ResourceUtil.split(load,",");
			values= new int[pieces.length];
			for(int idx2= 0;idx2<values.length;++idx2)
				values[idx2]= Integer.parseInt(pieces[idx2]);

			nameIndex= values[idx++];
			row= values[idx++];
			aiLevel= values[idx++];
			cursor= values[idx++];
			money= values[idx++];
			count= values[idx++];
			// A fresh array is assigned, so a slots array held elsewhere is not changed.
			slots= new int[3];
			for(int idx2= 0;idx2<slots.length;++idx2)
				slots[idx2]= values[idx++];
			score= values[idx++];
			status= values[idx++];
			bonus= values[idx++];
			level= values[idx++];
			direction= values[idx++];
			lastChoice= values[idx];
		}
		catch(Exception ex)
			{success= false;}
		return success;
	}
}
