/*
 * Runs a turn-based property board game as a state machine that the caller advances by calling
 * handleState again and again. The int state picks one handler (turn start, action choice, dice,
 * one movement step, landing, card menus, end of turn), and each handler sets the next state.
 * Handlers report what just happened by filling eventData, and handleState then parks the machine
 * in state 9 so a display can show the event before finishEvent restores the saved state. The
 * board and shop int tables change in place, and each GameState in players carries money,
 * position, direction, status countdowns, bonus and held cards. Human input arrives through
 * setAction together with awaitingAnswer and choice, while computer players choose through
 * GameState.pick. startGame must run before any other instance method, since it allocates the
 * board, shop and players that they all index.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

/**
 * Every field is public so a display can read board, players, eventData, optionMode and options
 * between handleState calls, and setAction writes the player's pick into choice.
 */
public final class MonopolyGame
{
	/**
	 * Returns a value from a to b-1 by adding to a the remainder of a random int modulo the width;
	 * randomBetween(1, 7) gives a die face 1..6, and randomBetween(0, board.length) gives any
	 * block index.
	 */
	public static final int randomBetween(final int a, final int b)
	{
        int ret = a;
        
        // When b is not above a there is no range to draw from, so a comes back unchanged:
        // randomBetween(5, 5) is 5.
        if(b > a)
        {
        	ret += Math.abs(random.nextInt())%(b - a);
        }
        
        return ret;
	}
	
	/**
	 * Upgrade cost as a percentage of the block price, indexed by the level before the upgrade; a
	 * 300 block costs 150 to reach level 1, 300 to reach 2 and 600 to reach 3. Land tops out at
	 * level 3, so indexes 0..2 are enough.
	 */
	public static final int[] levelRatePercent = new int[]{50, 100, 200};
	/**
	 * Toll as a percentage of the block price, indexed by level 0..3; a 200 block charges
	 * 200*100/100 = 200 at level 0, then 1600, 6400 and 12800 at levels 1 to 3.
	 */
	public static final int[] tollBase = new int[]{100, 800, 3200, 6400};
	
	/**
	 * One generator shared by every instance and every draw, seeded once from the clock when the
	 * class loads.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	/*
	 * inner status
	 */
	
	public int[][] board = null;
	/**
	 * One row per card, indexed by card id: [0] card id, [1] price, [2] owning player or -1. Each
	 * card exists only once, so an owned card cannot be bought or granted again until removeCard
	 * sets its owner back to -1.
	 */
	public int[][] shop = null;
	
	/**
	 * Indexed by player number, the same number stored as owner in board column 5, shop column 2
	 * and godOwner.
	 */
	public GameState[] players = null;
	/**
	 * Index into players of whose turn it is; advanceTurn moves it on and skips players whose
	 * money is not above 0.
	 */
	public int currentPlayer = 0;
	/**
	 * The player handleTurnStart last counted, so a bonus turn or a repeat call while a prompt is
	 * open does not raise turnCount again; -1 makes the first turn count.
	 */
	public int lastPlayer = -1;
	/**
	 * Raised each time a different player starts a turn, so the first turn after startGame already
	 * reads 2; a bankrupt player's lastChoice stores it.
	 */
	public int turnCount = 1;
	/**
	 * Two six-sided faces in [0] and [1]; rollDice always sets [2] to 0, so it adds nothing to
	 * stepsLeft.
	 */
	public int[] dice = new int[3];
	/**
	 * Blocks still to move; moveOneStep uses one per call and hands over to landing when it
	 * reaches 0.
	 */
	public int stepsLeft = 0;
	/**
	 * Selects the handler in handleState: 0 turn start, 2 roll, 3 move one step, 4 resolve
	 * landing, 5 after an opportunity question, 6 game over, 7 end of turn, 8 waiting for an
	 * action, 9 showing an event, 11 option menu. State 6 has no handler, so the machine stays
	 * there.
	 */
	public int state = 0;
	
	/**
	 * Which god the current god block grants, in 38..46; advanceTurn maps it to a starting status
	 * value.
	 */
	public int pendingAction = -1;
	/**
	 * Board index where the god waits to be collected, or -1 while a player holds a god;
	 * advanceTurn awards it to whoever ends a turn on that block.
	 */
	public int godBlock = -1;
	/**
	 * Player holding a god, or -1; events 15 and 17 hand out a god only while this is -1, and the
	 * holder's bankruptcy puts a new god on the board.
	 */
	public int godOwner = -1;
	
	// parameters
	public int[] eventData = new int[12];
	
	/**
	 * Event id drawn for an opportunity block (13..17) or a special event block (0..11).
	 * resolveLand draws an opportunity only while this is -1, so repeat calls during an open
	 * question keep the same event; handleTurnStart resets it.
	 */
	public int opportunity = -1;
	/**
	 * Block chosen by event 10 or 11 for a level change, kept so the event can report it.
	 */
	public int selectedLand = -1;
	
	// set after a jail or hijack round or a god pickup so that the next turn-end pass advances the
	// turn
	public boolean extraRoll = false;
	
	/**
	 * Follow-up (11, 12 or 53) that finishEvent must run once the current event has been shown; -1
	 * when nothing is queued.
	 */
	public int pendingCard = -1;
	
	// state move temporaries	
	public int[] options = new int[0];
	public int[][] optionTable = new int[0][0]; // pairs of [card id, available flag]
	/**
	 * What the open menu or prompt is about: 0 shop, 1 card use, 3 to 7 the second step of cards
	 * 0, 1, 7, 10 and 11, and 100 to 104 a human yes/no prompt for buying, upgrading, spending the
	 * no-jail card at a go-to-jail block or at turn start, and an opportunity question.
	 */
	public int optionMode = -1;
	/**
	 * Answer to the open menu or prompt, -1 while there is none: a card id, step count or player
	 * index in menus, and 1 for yes in prompts, where any other non-negative value means no.
	 */
	public int choice = -1; 
	/**
	 * State to return to once the shown event is done; while it is -1, finishEvent goes to end of
	 * turn.
	 */
	private int resumeState = -1;
	/**
	 * True while a human prompt is open; the handler that raised it returns early on each call
	 * until choice is 0 or more, then clears this flag.
	 */
	public boolean awaitingAnswer = false;
	
	/**
	 * Holds the text built by the latest saveGame; each save empties it before writing.
	 */
	public StringBuffer saveText = new StringBuffer("");
	
	/**
	 * Guards handleState against running inside itself: set on entry and cleared on exit, so a
	 * call arriving while a step runs returns at once.
	 */
	public boolean busy = false;
	
	/**
	 * Resets every turn and menu field, then builds the board, the players and, last, the god and
	 * the shop. chooseGodBlock must follow the player loop because it compares candidate blocks
	 * with each player's cursor. Each player gets its own index as nameIndex and 10000 in money.
	 */
	public final void startGame(int seed, int playerCount)
	{
		lastPlayer = -1;
		currentPlayer = 0;
		turnCount = 1;
		
		state = 0;
		opportunity = -1;
		selectedLand = -1;
		pendingCard = -1;
		resumeState = -1;
		awaitingAnswer = false;
		
		extraRoll = false;

		options = new int[0];
		optionTable = new int[0][0];
		optionMode = -1;
		choice = -1;

		// The whole board is replaced, so price changes from events and all ownership from an
		// earlier game are gone.
		initBoard(seed);
		players = new GameState[playerCount];
		for(int i = 0; i < players.length; i++)
		{
			players[i] = new GameState();
			players[i].nameIndex = i;
			players[i].money = 10000;
		}
		chooseGodBlock();
		initShop();
		clearEventData();
	}
	
	/**
	 * Draws a god id into pendingAction and a free land block into godBlock, and clears godOwner
	 * so the new god can be collected.
	 */
	public final void chooseGodBlock()
	{
		// Gives 38..46, since the upper bound is exclusive; advanceTurn turns this id into a
		// status countdown when the god is collected.
		pendingAction = randomBetween(38, 47);
		
		godBlock = -1;
		while(godBlock < 0)
		{
			godBlock = randomBetween(0, board.length);
			// Only plain land (type 0) can hold the god, and a block under any player's cursor is
			// drawn again, so nobody gets it without moving; the loop keeps drawing until a block
			// passes both tests.
			if(board[godBlock][0] != 0) godBlock = -1;
			
			if(godBlock >= 0)
			{
				for(int k = 0; k < players.length && godBlock >= 0; k++)
				{
					if(godBlock == players[k].cursor)
					{
						godBlock = -1;
					}
				}
			}
		}
		godOwner = -1;
	}
	
	/**
	 * Sets every slot to -1, and slot 0 at -1 means no event, which is what handleState tests.
	 * Slots used elsewhere: [0] event id, [1] and [2] dice, [3] rounds left, [4] amount, [5]
	 * block, [6] acting player, [7] affected player, [8] level, [9] god id, [11] card id.
	 */
	public final void clearEventData()
	{
		for(int i = 0; i < eventData.length; i++) eventData[i] = -1;
	}
	
	/**
	 * Builds the 57-block ring. Per row: [0] block type (0 land, 1 salary start, 2 go to jail, 3
	 * jail, 4 flight, 5 shop, 6 opportunity, 7 special event, 8 no action), [1] price, [2] colour
	 * group or -1, [3] level, [4] highest level, [5] owner or -1. Land has highest level 3 and
	 * flights 0, so flights never upgrade and their toll depends only on how many flights the
	 * owner holds.
	 */
	private void initBoard(int seed)
	{	
		board = new int[][]
		              {
					//	   [0] [1] [2] [3] [4] [5] [6] [7]
						{ 1,  0, -1,  0,  0, -1, 36, 32 },
						
						{ 0,200,  0,  0,  3, -1, 35, 30 },
						{ 0,300,  0,  0,  3, -1, 35, 29 },
						{ 0,500,  0,  0,  3, -1, 35, 28 },
						{ 0,400,  0,  0,  3, -1, 35, 27 },
						
						{ 6,  0, -1,  0,  0, -1, 36, 26 },
						
						{ 0,200,  1,  0,  3, -1, 37, 25 },
						{ 0,300,  1,  0,  3, -1, 38, 25 },
						
						{ 3,  0, -1,  0,  0, -1, 40, 25 },
						
						{ 0,100,  2,  0,  3, -1, 40, 23 },
						{ 0,100,  2,  0,  3, -1, 40, 22 },
						{ 0,200,  2,  0,  3, -1, 40, 21 },
						{ 0,300,  2,  0,  3, -1, 40, 20 },
						
						{ 8,  0, -1,  0,  0, -1, 40, 19 },
						
						{ 0,500,  3,  0,  3, -1, 38, 18 },
						{ 0,400,  3,  0,  3, -1, 37, 18 },
						
						{ 4,300, -1,  0,  0, -1, 29, 16 },
						
						{ 0,400,  4,  0,  3, -1, 28, 16 },
						{ 0,200,  4,  0,  3, -1, 27, 16 },
						{ 0,400,  4,  0,  3, -1, 26, 16 },
						
						{ 4,300, -1,  0,  0, -1, 25, 16 },
						
						{ 0,200,  4,  0,  3, -1, 24, 16 },
						{ 0,200,  4,  0,  3, -1, 23, 16 },
						{ 0,100,  4,  0,  3, -1, 22, 16 },
						
						{ 7,  0, -1,  0,  0, -1, 21, 17 },
						
						{ 0,100,  5,  0,  3, -1, 20, 18 },
						{ 0,100,  5,  0,  3, -1, 20, 19 },
						
						{ 5,  0, -1,  0,  0, -1, 20, 20 },
						
						{ 0,100,  5,  0,  3, -1, 20, 21 },
						{ 0,300,  5,  0,  3, -1, 20, 22 },
						
						{ 4,300, -1,  0,  0, -1, 20, 23 },
						
						{ 0,200,  5,  0,  3, -1, 20, 24 },
						{ 0,200,  5,  0,  3, -1, 20, 25 },
						{ 0,100,  5,  0,  3, -1, 20, 26 },
						
						{ 6,  0, -1,  0,  0, -1, 20, 28 },
						
						{ 0,200,  6,  0,  3, -1, 18, 28 },
						{ 0,300,  6,  0,  3, -1, 17, 28 },
						
						{ 4,300, -1,  0,  0, -1, 16, 28 },
						
						{ 0,200,  6,  0,  3, -1, 15, 28 },
						{ 0,200,  6,  0,  3, -1, 14, 28 },
						
						{ 2,  0, -1,  0,  0, -1, 13, 29 },
						
						{ 0,100,  7,  0,  3, -1, 12, 30 },
						
						{ 5,  0, -1,  0,  0, -1, 12, 31 },
						
						{ 0,100,  7,  0,  3, -1, 12, 32 },
						{ 0,200,  7,  0,  3, -1, 12, 33 },
						
						{ 6,  0, -1,  0,  0, -1, 13, 35 },
						
						{ 0,200,  8,  0,  3, -1, 14, 35 },
						{ 0,100,  8,  0,  3, -1, 15, 35 },
						
						{ 4,300, -1,  0,  0, -1, 16, 35 },
						
						{ 0,200,  2,  0,  3, -1, 17, 35 },
						
						{ 7,  0, -1,  0,  0, -1, 19, 36 },
						
						{ 0,200,  9,  0,  3, -1, 19, 37 },
						
						{ 8,  0, -1,  0,  0, -1, 20, 39 },
						
						{ 0,100, 10,  0,  3, -1, 21, 39 },
						{ 0,200, 10,  0,  3, -1, 22, 39 },
						
						{ 0,400, 11,  0,  3, -1, 30, 38 },
						{ 0,200, 11,  0,  3, -1, 31, 38 },
					};
		
		
	}
	
	/**
	 * Resets the twelve cards to unowned; each row index equals the card id in [0], which
	 * handleOptions and addCard rely on when they index shop by card id.
	 */
	public final void initShop()
	{
		shop = new int[][]
		              {
						{ 0, 500, -1},
						{ 1, 1000, -1},
						{ 2, 5000, -1},
						{ 3, 3000, -1},
						{ 4, 500, -1},
						{ 5, 1500, -1},
						
						{ 6, 1000, -1},
						{ 7, 1000, -1},
						{ 8, 500, -1},
						{ 9, 1000, -1},
						{ 10, 1500, -1},
						{ 11, 500, -1},
		              };
	}
	
	/**
	 * Runs one step of the state machine per call. Each step either moves state on or, while
	 * waiting for human input, leaves it as it was so the same handler runs again on the next
	 * call.
	 */
	public final void handleState()
	{
		if(busy) return;
		busy = true;
		
		// The event being shown (state 9) and the menu state keep their eventData so the display
		// still sees it; every other step starts from a blank event.
		if(state != 9 &&
				state != 11 &&
				state != 10)
		{
			clearEventData();
		}

		switch(state)
		{
		case 0:
			handleTurnStart();
			break;
		case 2:
			rollDice();
			break;
		case 3:
			moveOneStep();
			break;
		case 4:
			resolveLand();
			break;
		case 5:
			afterOpportunity();
			break;
		case 7:
			advanceTurn();
			break;
		case 8:
			handleSelectAction();
			break;
		case 9:
			finishEvent();
			break;
		case 11:
			handleOptions();
			break;
		default:
			break;
		}
		
		// state can be modified if new event structure is visited
		if(eventData[0] >= 0)
		{
			System.out.println("!!!!!!!!!playevent: 0");
			// Any handler that recorded an event diverts here: the state it chose goes into
			// resumeState, and state 9 holds the machine until the next call runs finishEvent. A
			// handler that recorded nothing goes straight on to its chosen state.
			resumeState = state;
			state = 9;
		}
		
		busy = false;
	}
	
	/**
	 * Ends the shown event: returns to the saved state, or to end of turn when none was saved,
	 * then runs a queued follow-up from pendingCard, which records a new event and so passes
	 * through state 9 once more.
	 */
	private void finishEvent()
	{
		System.out.println("Finish handle event [" + eventData[0] + "], next step is [" + resumeState + "]");
		
		if(resumeState >= 0)
		{
			state = resumeState;
			resumeState = -1;
		}
		else
		{
			state = 7;
		}
		
		if(pendingCard != -1)
		{
			System.out.println("stucked!!!!!!!!!!!!!!!!1");
			switch(pendingCard)
			{
			// Second double six: a second double-six event with count 2 is shown, and the player
			// goes on moving the rolled steps in state 3.
			case 11:
				eventData[0] = 11;
				eventData[7] = currentPlayer;
				eventData[4] = 2;
				state = 3;
				break;
			case 12:
				// Second double six: the player moves forward to the first jail block (type 3).
				// Jail was already set in rollDice through status = 1.
				int ptrAllPlans = -1;
				int locationAllPlans = players[currentPlayer].cursor;
				
				for(int i = 0; i < board.length && ptrAllPlans == -1; i++)
				{
					if(board[(locationAllPlans + i)%board.length][0] == 3)
					{
						ptrAllPlans = (locationAllPlans + i)%board.length;
					}
				}
				
				// The piece is placed on the jail block directly instead of stepping there, so no
				// salary is paid on the way.
				players[currentPlayer].cursor = ptrAllPlans;
				
				eventData[0] = 12;
				eventData[5] = players[currentPlayer].cursor;
				eventData[7] = currentPlayer;
				
				state = 7;
				break;
			// Jockey Club payout once the dice have been shown: faces 3 and 5 pay 100*(3+5) = 800,
			// and the player then rolls normally in state 2.
			case 53:
				System.out.println("!!!!!!!!!!!event card jockey");
				eventData[0] = 53;
				eventData[7] = currentPlayer;
				eventData[4] = 100 * (dice[0] + dice[1]); // += this sum * 100
				
				players[currentPlayer].money += eventData[4];

				state = 2;
				break;
			}
			pendingCard = -1;
		}
		else
		{
			// With nothing queued, the shown event is cleared, so handleState sees slot 0 at -1
			// and does not go back to state 9.
			clearEventData();
		}
	}
	
	/**
	 * Waits out a human's opportunity answer: each call runs applyEvent again, which returns early
	 * until choice is set and then clears awaitingAnswer, so the call after that moves to end of
	 * turn. Computer players never wait here.
	 */
	private void afterOpportunity()
	{
		if(awaitingAnswer && players[currentPlayer].aiLevel == 0)
		{
			applyEvent(opportunity);
			state = 5;
		}
		else
		{
			state = 7;
		}
	}
	
	/**
	 * Turn start. A jailed player (status 1..3) holding the no-jail card (id 4) may spend it. A
	 * hijacked player (status 34..36) skips to turn end.
	 */
	private void handleTurnStart()
	{
		if(currentPlayer != lastPlayer)
		{
			lastPlayer = currentPlayer;
			turnCount++;
		}
		
		// Clears the previous turn's menu answer, the computer's idle counter and the drawn event
		// id.
		choice = -1;
		idleCount = 0;
		opportunity = -1;
		
		// Values 1..3 are the jail countdown and 34..36 the hijack countdown. Other status values
		// pass through to action selection.
		switch(players[currentPlayer].status)
		{
			case 1:
			case 2:
			case 3:
				// Only the first count slots are scanned, because removeCard keeps held cards
				// packed at the front.
				int hasEscape = 0;
				for(int i = 0; i < players[currentPlayer].count; i++)
				{
					if(players[currentPlayer].slots[i] == 4) hasEscape = 1;
				}
				
				if(hasEscape != 0)
				{
					if(awaitingAnswer)
					{
						if(choice >= 0)
						{
							if(choice == 1)
							{
								hasEscape = 1;
							}
							else
							{
								hasEscape = 0;
							}
							
							awaitingAnswer = false;
						}
						else
						{
							return;
						}
					}
					else
					{
						// Only a human is asked, under prompt mode 103 with card 4 in slot 11; a
						// computer holding the card falls through and always spends it.
						if(players[currentPlayer].aiLevel == 0)
						{
							choice = -1;

							optionMode = 103;
							eventData[6] = currentPlayer;
							eventData[11] = 4;
							awaitingAnswer = true;
							return;
						}
					}
				}
				
				// Spending the card ends jail at once: with status 0 the code below sends the
				// player to action selection this same turn.
				if(hasEscape != 0)
				{
					System.out.println("can escape");
					eventData[0] = 18;
					eventData[6] = currentPlayer;
					eventData[11] = 4;
					
					removeCard(4, currentPlayer);
					
					players[currentPlayer].status = 0;
				}
				else
				{
					// Without the card, a jailed player goes straight to end of turn, where
					// advanceTurn counts the jail down.
					state = 7;
				}
				break;
			case 34:
			case 35:
			case 36:
				state = 7;
				break;
		}
		
		// Only a call that left state untouched moves on to action selection; a jailed or hijacked
		// player has already been sent to 7, and an open prompt returned above.
		if(state == 0)
		{
			state = 8;
		}
	}

	/**
	 * Takes human input: action type 1 opens the card menu built from the current player's
	 * playable cards, any other type becomes the next state directly (2 to roll, for example), and
	 * optionId becomes choice.
	 */
	public final void setAction(int actionType, int optionId)
	{
		System.out.println("Set User Thinking Action:" + actionType + "," + optionId);
		if(actionType == 1)
		{
			buildOptions();
			System.out.println("total cards: " + options.length);

			optionMode = 1;
			state = 11;
		}
		else
		{
			state = actionType;
		}
		choice = optionId;
	}
	
	// computer players holding cards get the card menu, others roll
	private void handleSelectAction()
	{
		// A human stays in state 8 until setAction moves them on. A computer holding at least one
		// card always sees the card menu first, and handleOptions makes it give up and roll after
		// more than five fruitless picks.
		if(players[currentPlayer].aiLevel > 0)
		{
			if(players[currentPlayer].count > 0)
			{
				buildOptions();
				optionMode = 1;
				state = 11;
			}
			else
			{
				state = 2;
			}
		}
	}
	
	/**
	 * Fills optionTable with one row per held card and a flag that is 1 when the card can be
	 * played now, then copies the playable ids into options in slot order. Holding cards 5 and 9
	 * on any block at level 0 gives optionTable {{5,-1},{9,1}} and options {9}.
	 */
	private void buildOptions()
	{
		int total = 0, ptr = 0;

		System.out.println("Packing player[" + currentPlayer + "]'s available cards");

		optionTable = new int[players[currentPlayer].count][2];
		for(int i = 0; i < optionTable.length; i++)
		{
			int op = players[currentPlayer].slots[i];
			
			System.out.println("Checking [" + op + "]");
			
			optionTable[i][0] = op;
			optionTable[i][1] = -1;
			
			switch(op)
			{
			// Thief King is playable only when some other player holds at least one card.
			case 1:
				int found = 0;
				for(int k = 0; k < players.length; k++)
				{
					if(k != currentPlayer && players[k].count > 0) found++;
				}
				if(found > 0) optionTable[i][1] = 1;
				break;
			case 3: // current block is land or flight and not owned by the current player
				if((board[players[currentPlayer].cursor][0] == 0 || board[players[currentPlayer].cursor][0] == 4) &&
					board[players[currentPlayer].cursor][5] != currentPlayer)
				{
					optionTable[i][1] = 1;
				}
				break;
			// The no-jail card keeps its -1 flag, so this menu never offers it; handleTurnStart
			// and the go-to-jail block spend it instead.
			case 4:
				break;
			case 5: // target current block only
				if(board[players[currentPlayer].cursor][0] == 0 &&
						board[players[currentPlayer].cursor][3] > 0)
				{
					optionTable[i][1] = 1;
				}
				break;
			case 6: // target current block only
				if(board[players[currentPlayer].cursor][0] == 0 &&
						board[players[currentPlayer].cursor][3] < board[players[currentPlayer].cursor][4])
				{
					optionTable[i][1] = 1;
				}
				break;
			// Cards 0, 2, 7, 8, 9, 10 and 11 are offered whenever they are held.
			default:
				optionTable[i][1] = 1;
				break;
			}
			
			if(optionTable[i][1] == 1) total++;
		}
		
		System.out.println("total available options: " + total);
		
		options = new int[total];
		for(int i = 0; i < optionTable.length; i++)
		{
			if(optionTable[i][1] == 1)
			{
				options[ptr] = optionTable[i][0];
				ptr++;
			}
		}
	}

	/**
	 * End of turn. In order it handles: an extra pass after jail, hijack or a god pickup,
	 * bankruptcy, picking up the god, ticking god and penalty countdowns, bonus turns, then passing
	 * to the next living player or ending the game.
	 */
	private void advanceTurn()
	{
		int playerId = currentPlayer;
		int alivePlayerCount = 0;
		// This local hides the field lastPlayer and only records the survivor when exactly one
		// player has money left; the field keeps its value.
		int lastPlayer = -1;
		
		boolean advance = true;
		
		// Set by a jail or hijack step or a god pickup so this call only advances and does not run
		// the countdown again.
		if(extraRoll)
		{
			advance = true;
			extraRoll = false;
		}
		else if(players[currentPlayer].money <= 0 && players[currentPlayer].status != 999)
		{
			// A bankrupt player's blocks go back to the bank at level 0.
			for(int i = 0; i < board.length; i++)
			{
				if(board[i][5] == currentPlayer)
				{
					board[i][5] = -1;
					board[i][3] = 0;
				}
			}
			if(godOwner == (currentPlayer)) // pick another god if have this
			{
				chooseGodBlock();
			}
			// Status 999 marks a player as out; the guards on this branch and on the god pickup
			// stop them firing again, and handleOptions leaves 999 players out of its target
			// lists.
			players[currentPlayer].status = 999;
			eventData[0] = 1;
			eventData[7] = currentPlayer;
			
			// Stores the turn the player dropped out on, in the lastChoice field the result page shows.
			players[currentPlayer].lastChoice = turnCount;
			
			// No advance yet: after the bankruptcy event is shown, state 7 runs again, skips both
			// branches for the 999 player and passes the turn on.
			advance = false;
		}
		else if(players[currentPlayer].cursor == (godBlock) && players[currentPlayer].status != 999)
		{
			// stop at god block, visit it!
			godBlock = -1;
			godOwner = (currentPlayer);

			// Each god sets status to the start of its own three-step countdown: 38 gives 4..6, 39
			// gives 7..9, and so on up to 46 giving 31..33. The countdown decides which god
			// effects resolveLand applies.
			switch(pendingAction)
			{
			case 38:
				players[currentPlayer].status = 4;
				break;
				
			case 39:
				players[currentPlayer].status = 7;
				break;
				
			case 40:
				players[currentPlayer].status = 10;
				break;
				
			case 41:
				players[currentPlayer].status = 13;
				break;
				
			case 42:
				players[currentPlayer].status = 16;
				break;
				
			case 43:
				players[currentPlayer].status = 19;
				break;
				
			case 44:
				players[currentPlayer].status = 22;
				break;

			case 45:
				players[currentPlayer].status = 28;
				break;
				
			case 46:
				players[currentPlayer].status = 31;
				break;				
			}
			
			eventData[0] = 13;
			eventData[5] = players[currentPlayer].cursor;
			eventData[9] = pendingAction;
			eventData[7] = currentPlayer;
			
			advance = false;
			// extraRoll makes the next pass, after the pickup event, advance without ticking the
			// new countdown, so the god's effects start on the holder's next turn.
			extraRoll = true;
		}
		else if(players[currentPlayer].status != 0)
		{
			advance = true;
			
			switch(players[currentPlayer].status)
			{
			// Jail countdown: status 1 set on landing becomes 2 at the end of that turn, then 3
			// and 0 at the ends of the next two skipped turns, reporting 3, 2 and 1 rounds in slot
			// 3.
			case 1:
				players[currentPlayer].status = 2;
				eventData[0] = 9;
				eventData[7] = currentPlayer;
				eventData[3] = 3;

				advance = false;
				extraRoll = true;
				state = 7;
				break;
				
			case 2:
				players[currentPlayer].status = 3;
				eventData[0] = 9;
				eventData[7] = currentPlayer;
				eventData[3] = 2;

				advance = false;
				extraRoll = true;
				state = 7;
				break;
				
			case 3:
				players[currentPlayer].status = 0;
				eventData[0] = 9;
				eventData[7] = currentPlayer;
				eventData[3] = 1;
				advance = false;
				extraRoll = true;
				state = 7;
				break;
				
			// God 38's halving lasts while status is 4, 5 or 6; each end of turn moves it one
			// step, and the last step clears it, shows event 14 and puts a new god on the board.
			case 4:
				players[currentPlayer].status = 5;
				break;
			
			case 5:
				players[currentPlayer].status = 6;
				break;
				
			case 6:
				players[currentPlayer].status = 0;
				eventData[0] = 14;
				eventData[9] = pendingAction;
				eventData[7] = currentPlayer;
				
				chooseGodBlock();
				break;
			
			case 7:
				players[currentPlayer].status = 8;
				break;
		
			case 8:
				players[currentPlayer].status = 9;
				break;
				
			case 9:
				players[currentPlayer].status = 0;
				
				chooseGodBlock();
				break;
				
			case 10:
				players[currentPlayer].status = 11;
				break;
		
			case 11:
				players[currentPlayer].status = 12;
				break;
				
			case 12:
				players[currentPlayer].status = 0;
				
				chooseGodBlock();
				break;
				
			// God 41 raises by one level the owned block its holder ends each of three turns on,
			// up to that block's highest level, whoever owns it.
			case 13:
				if(board[players[currentPlayer].cursor][5] >= 0 && board[players[currentPlayer].cursor][3] < board[players[currentPlayer].cursor][4]) 
				{
					board[players[currentPlayer].cursor][3]++; // level up
					
					System.out.println("Player [" + currentPlayer + "]'s god [" + players[currentPlayer].status + "] helps level up block [" + players[currentPlayer].cursor + "] of player[" + board[players[currentPlayer].cursor][5] + "]");
				}
				players[currentPlayer].status = 14;
				break;
			
			case 14:
				if(board[players[currentPlayer].cursor][5] >= 0 && board[players[currentPlayer].cursor][3] < board[players[currentPlayer].cursor][4]) 
				{
					board[players[currentPlayer].cursor][3]++; // level up
					System.out.println("Player [" + currentPlayer + "]'s god [" + players[currentPlayer].status + "] helps level up block [" + players[currentPlayer].cursor + "] of player[" + board[players[currentPlayer].cursor][5] + "]");
				}	
				players[currentPlayer].status = 15;
				break;
				
			case 15:
				if(board[players[currentPlayer].cursor][5] >= 0 && board[players[currentPlayer].cursor][3] < board[players[currentPlayer].cursor][4]) 
				{
					board[players[currentPlayer].cursor][3]++; // level up
					System.out.println("Player [" + currentPlayer + "]'s god [" + players[currentPlayer].status + "] helps level up block [" + players[currentPlayer].cursor + "] of player[" + board[players[currentPlayer].cursor][5] + "]");
				}		
				players[currentPlayer].status = 0;
				chooseGodBlock();
				break;
				
			case 16:
				players[currentPlayer].status = 17;
				break;
				
			case 17:
				players[currentPlayer].status = 18;
				break;
				
			case 18:
				players[currentPlayer].status = 0;

				chooseGodBlock();
				break;
				
			case 19:
				players[currentPlayer].status = 20;
				break;
				
			case 20:
				players[currentPlayer].status = 21;
				break;
				
			case 21:
				players[currentPlayer].status = 0;

				chooseGodBlock();
				break;
				
			// God 44 gives extra turns: at 22, 24 and 26 the same player starts again at state 0
			// instead of passing, so three bonus turns fall inside its six steps.
			case 22:
				players[currentPlayer].status = 23;
				System.out.println("Player [" + currentPlayer + "]'s god [" + players[currentPlayer].status + "] gives player next turn!");
				advance = false;
				state = 0;
				break;
	
			case 23:
				players[currentPlayer].status = 24;
				break;
			
			case 24:
				players[currentPlayer].status = 25;
				System.out.println("Player [" + currentPlayer + "]'s god [" + players[currentPlayer].status + "] gives player next turn!");
				advance = false;
				state = 0;
				break;
				
			case 25:
				players[currentPlayer].status = 26;
				break;
				
			case 26:
				players[currentPlayer].status = 27;
				System.out.println("Player [" + currentPlayer + "]'s god [" + players[currentPlayer].status + "] gives player next turn!");
				advance = false;
				state = 0;
				break;
				
			case 27:
				players[currentPlayer].status = 0;

				chooseGodBlock();
				break;
				
			case 28:
				players[currentPlayer].status = 29;
				break;
				
			case 29:
				players[currentPlayer].status = 30;
				break;
				
			case 30:
				players[currentPlayer].status = 0;

				chooseGodBlock();
				break;
				
			case 31:
				players[currentPlayer].status = 32;
				break;
				
			case 32:
				players[currentPlayer].status = 33;
				break;
				
			case 33:
				players[currentPlayer].status = 0;

				chooseGodBlock();
				break;
				
			// Hijack countdown works like jail: 34, 35 and 36 each cost one whole turn and report
			// 3, 2 and 1 rounds; handleTurnStart sends a player in this range straight to end of
			// turn.
			case 34:
				players[currentPlayer].status = 35;
				eventData[0] = 54;
				eventData[7] = currentPlayer;
				eventData[3] = 3;

				advance = false;
				extraRoll = true;
				state = 7;
				break;
				
			case 35:
				players[currentPlayer].status = 36;
				eventData[0] = 54;
				eventData[7] = currentPlayer;
				eventData[3] = 2;

				advance = false;
				extraRoll = true;
				state = 7;
				break;
				
			case 36:
				players[currentPlayer].status = 0;
				eventData[0] = 54;
				eventData[7] = currentPlayer;
				eventData[3] = 1;

				advance = false;
				extraRoll = true;
				state = 7;
				break;
				
			// Card 11's block on buying and upgrading lasts until this player's next end of turn.
			case 37:
				players[currentPlayer].status = 0;
				break;
			}
		}
		
		if(advance)
		{
			// Runs only when nothing above held the turn back. Bonus 38 grants one extra turn and
			// clears both bonus and status, which also ends any god countdown in progress; 39 and
			// 40 keep the bonus so rollDice can tell a second or third double six.
			switch(players[currentPlayer].bonus)
			{
			case 38:
				players[currentPlayer].status = 0;
				players[currentPlayer].bonus = 0;
				
				System.out.println("Player [" + currentPlayer + "] has next turn for bonus!");
				
				advance = false;
				state = 0;
				break;
				
			case 39:
				System.out.println("Player [" + currentPlayer + "] has next turn for bonus double six (1)!");
				advance = false;
				state = 0;
				
				break;
				
			case 40:
				System.out.println("Player [" + currentPlayer + "] has next turn for bonus double six (2)!");
				advance = false;
				state = 0;
				break;
			}
		}
		
		if(advance)
		{
			// Counts players with money above 0; with four players and only player 2 solvent, the
			// count is 1 and the survivor is 2.
			for(int i = 0; i < players.length; i++)
			{
				if(players[i].money > 0)
				{
					alivePlayerCount++;
					if(alivePlayerCount == 1)
					{
						lastPlayer = i;
					}
					else
					{
						lastPlayer = -1;
					}
				}
			}
		
			if(alivePlayerCount <= 1) // last man standing
			{
				// When no player has money left, the survivor stays -1 and so does currentPlayer;
				// state 6 has no handler, so the game halts on the game-over event.
				currentPlayer = lastPlayer;
				state = 6;
				eventData[0] = 2;
				eventData[7] = currentPlayer;
			}
			else
			{
				// Moves to the next seat with money above 0, wrapping round the table; the loop
				// also stops on reaching the player who just ended, so it always ends.
				currentPlayer = (currentPlayer + 1)%players.length;
				while(playerId != currentPlayer && players[currentPlayer].money <= 0)
				{
					currentPlayer = (currentPlayer + 1)%players.length;
				}
				state = 0;
				
				if(players[currentPlayer].aiLevel == 0)
				{
					// The snapshot is taken at state 0 of a human's turn, the same state loadGame
					// resumes from.
					saveGame(); // save before a human player's turn
				}
			}
		}
	}
	
	/**
	 * Draws two faces of 1..6, records the dice event (id 3) and moves to state 3; the bonus left
	 * by an earlier double six decides what a new double six means.
	 */
	private void rollDice()
	{
		dice[0] = randomBetween(1, 7);
		dice[1] = randomBetween(1, 7);
		dice[2] = 0;
		stepsLeft = dice[0] + dice[1] + dice[2];
		
		System.out.println("Player [" + currentPlayer + "] roll [" + dice[0] + "][" + dice[1] + "], Total " + stepsLeft + " steps to go.");
		
		// Bonus 39 means the previous roll was a double six, 40 that the last two were; any roll
		// that is not a double six drops the bonus to 0.
		switch(players[currentPlayer].bonus)
		{
		case 39:
			if(dice[0] == 6 && dice[1] == 6)
			{
				players[currentPlayer].bonus = 40;

				eventData[0] = 11;
				eventData[7] = currentPlayer;
				eventData[4] = 2;
				
				pendingCard = 11;
			}
			else
			{
				players[currentPlayer].bonus = 0; 
			}
			break;
		// A third double six in a row sends the player to jail: status 1 now, movement cancelled
		// by stepsLeft 0, and finishEvent case 12 moves the piece once the dice have been shown.
		case 40:
			if(dice[0] == 6 && dice[1] == 6)
			{
				players[currentPlayer].bonus = 0; // release the bonus
				players[currentPlayer].status = 1;
				
				eventData[0] = 12;
				eventData[5] = players[currentPlayer].cursor;
				eventData[7] = currentPlayer;
				
				pendingCard = 12;
				stepsLeft = 0;
			}
			else
			{
				players[currentPlayer].bonus = 0; 
			}
			break;
		default:
			// First double six: bonus 39 makes advanceTurn give the same player another turn.
			if(dice[0] == 6 && dice[1] == 6)
			{
				players[currentPlayer].bonus = 39;

				eventData[0] = 11;
				eventData[7] = currentPlayer;
				eventData[4] = 1;
			}
		}
		
		// This overwrites any id set above, so the dice are always the event shown now; ids 11 and
		// 12 are shown later only when pendingCard was set.
		eventData[0] = 3;
		eventData[1] = dice[0];
		eventData[2] = dice[1];		
		
		state = 3;
	}
	
	/**
	 * Moves one block per call so each step can be animated. Adding board.length before the modulo
	 * keeps the index non-negative when direction is -1; from block 0 that lands on the last block.
	 */
	private void moveOneStep()
	{
		players[currentPlayer].cursor = (players[currentPlayer].cursor + board.length + players[currentPlayer].direction)%board.length;

		stepsLeft--;
		System.out.println("Player [" + currentPlayer + "] move, remain " + stepsLeft + " steps to go.");
		// Salary is paid on every step onto a type 1 block, whether the player passes it or stops
		// there; going forward from the last block, (56 + 57 + 1) % 57 is 0, the salary block.
		if(board[players[currentPlayer].cursor][0] == 1)
		{
			players[currentPlayer].money += 2000;
			System.out.println("Player [" + currentPlayer + "] get Salary $" + 2000);
			
			eventData[0] = 0;
			eventData[4] = 2000;
			eventData[5] = players[currentPlayer].cursor;
		}
		
		// Landing is resolved once, after the last step, so blocks passed on the way other than
		// the salary block have no effect.
		if(stepsLeft <= 0)
		{
			stepsLeft = 0;
			state = 4;
		}
	}
	
	/**
	 * Puts the card in the slot at count % 3 and marks the shop row as owned by the player.
	 * Callers must check that count is below 3, because at 3 the index wraps to slot 0 and a held
	 * card is overwritten. Returns true in every case.
	 */
	private boolean addCard(int card, int player)
	{
		players[player].slots[players[player].count%3] = card;
		players[player].count++;
		shop[card][2] = player;
		
		System.out.println("Adding card[" + card + "] to player[" + player + "], new card own=[" + players[player].count + "]");
		
		return true;
	}
	/**
	 * Clears the first slot holding the card; when the player does not hold it, nothing changes
	 * and the result is false. On success the card goes back to the shop as unowned.
	 */
	private boolean removeCard(int card, int player)
	{
		boolean done = false;
		
		for(int i = 0; !done && i < players[player].slots.length; i++)
		{
			if(players[player].slots[i] == card)
			{
				players[player].slots[i] = -1;
				players[player].count--;
				done = true;
			}
		}
		
		if(done)
		{
			// One pass moves each card down over a cleared slot, keeping held cards packed at the
			// front: removing 4 from {4,7,9} goes {-1,7,9}, then {7,-1,9}, then {7,9,-1}.
			for(int i = 1; i < players[player].slots.length; i++)
			{
				if(players[player].slots[i-1] < 0) 
				{
					players[player].slots[i-1] = players[player].slots[i];
					players[player].slots[i] = -1;
				}
			}
			
			shop[card][2] = -1;
		}
		
		System.out.println("Removing card[" + card + "] from player[" + player + "], new card own=[" + players[player].count + "]");
		return done;
	}
	
	/**
	 * Counts consecutive handleOptions calls that left the menu open; reset whenever the menu
	 * closes or a turn starts.
	 */
	private int idleCount = 0;
	
	/**
	 * Applies the pick for the open menu: mode 0 buys a card, mode 1 plays a held card or opens
	 * its target menu, and modes 3 to 7 apply the chosen target. If state is still 11 afterwards,
	 * the current table is packed into options for the next pick.
	 */
	private void handleOptions()
	{
		System.out.println("Player [" + currentPlayer + "] (ai:" + players[currentPlayer].aiLevel + ") Handling options");
		
		if(players[currentPlayer].aiLevel > 0) 
		{
			// A computer's pick comes from GameState.pick with the current mode and options; a
			// human's pick was stored by setAction.
			choice = players[currentPlayer].pick(this, optionMode, options);
			System.out.println("Computer choose option:" + choice);
		}
		
		switch(optionMode)
		{
		case 0:
			System.out.println("Player [" + currentPlayer + "] Handling Card Shop");

			// choice is a card id here and also the shop row, since rows are stored in id order;
			// with no option or no pick the shop closes without a purchase.
			if(options != null && options.length >= 1 && choice >= 0)
			{
				addCard(choice, currentPlayer);
				players[currentPlayer].money -= this.shop[(choice)][1];
				
				System.out.println("Player [" + currentPlayer + "] buy card["+choice+"] for $["+this.shop[(choice)][1]+"]");

				eventData[0] = 17;
				eventData[7] = currentPlayer;
				eventData[11] = choice;
			}
			
			state = 7;
			break;
			
		// choice is the card id taken from options; cards that need a target switch optionMode and
		// build a new optionTable while state stays 11, and the rest act at once and move to
		// rolling, landing or end of turn.
		case 1:
			System.out.println("Handling Use Card");

			if(options != null && options.length >= 1 && choice >= 0)
			{
				// build secondary selection screen
				if(choice == 0)
				{
					// Gamble God: rows 2..12 offer every two-dice total as a fixed move.
					optionMode = 3;
					optionTable = new int[11][2]; // handle 2 to 12
					
					for(int i = 0; i < 11; i++)
					{
						optionTable[i][0] = 2 + i;
						optionTable[i][1] = 1;
					}
				}
				else if(choice == 1)
				{
					optionMode = 4;
					optionTable = new int[players.length][2];
					
					for(int i = 0; i < players.length; i++)
					{
						optionTable[i][0] = i;
						if(players[i].status != 999 && players[i].count > 0 && i != currentPlayer)
						{
							optionTable[i][1] = 1;
						}
						else
						{
							optionTable[i][1] = -1;
						}
					}
				}
				else if(choice == 2)
				{
					// Share Wealth: every living player gets the integer average; 9000, 3000 and
					// 1000 give 13000/3 = 4333 each, and the remainder is lost.
					int averageCash = 0, calcCount = 0;
					
					System.out.println("Use Card: Share Wealth Card");
					
					for(int i = 0; i < players.length; i++)
					{
						if(players[i].status != 999)
						{
							averageCash += players[i].money;
							calcCount++;
						}
					}
					
					for(int i = 0; i < players.length; i++)
					{
						if(players[i].status != 999)
						{
							players[i].money = averageCash/calcCount;
						}
					}
					
					// remove cards
					removeCard(choice, currentPlayer);
					
					state = 2;
				}
				else if(choice == 3)
				{
					System.out.println("Use Card: Buy Land Card");
					
					// Takes the current block for free at its present level; if the block cannot
					// be taken, the card stays in hand and the menu stays open.
					if((board[players[currentPlayer].cursor][0] == 0 || board[players[currentPlayer].cursor][0] == 4)
							&& board[players[currentPlayer].cursor][5] != currentPlayer)
					{
						board[players[currentPlayer].cursor][5] = (currentPlayer);
						
						// remove cards
						removeCard(choice, currentPlayer);
						
						state = 2;
					}
				}
				else if(choice == 4)
				{
					System.out.println("Use Card: No Jail Card");

					if(players[currentPlayer].status == 3 ||
							players[currentPlayer].status == 2 ||
							players[currentPlayer].status == 1)
					{
						players[currentPlayer].status = 0;
						// remove cards
						removeCard(choice, currentPlayer);
						
						state = 2;
					}
					
				}
				else if(choice == 5)
				{
					System.out.println("Use Card: Destroy Land Card");

					// Sets the level of the current land block to 0 but leaves its owner, which
					// may be the player using the card.
					if(board[players[currentPlayer].cursor][0] == 0 &&
							board[players[currentPlayer].cursor][3] > 0)
					{
						board[players[currentPlayer].cursor][3] = 0;
						
						// remove cards
						removeCard(choice, currentPlayer);
						
						state = 2;
					}
				}
				else if(choice == 6)
				{
					System.out.println("Use Card: Upgrade Land Card");

					if(board[players[currentPlayer].cursor][0] == 0 &&
							board[players[currentPlayer].cursor][3] < board[players[currentPlayer].cursor][4])
					{
						board[players[currentPlayer].cursor][3]++;
						
						// remove cards
						removeCard(choice, currentPlayer);
						
						state = 2;
					}
				}
				else if(choice == 7)
				{
					System.out.println("Use Card: Hijack Card");
					optionMode = 5;
					optionTable = new int[players.length][2];
					
					for(int i = 0; i < players.length; i++)
					{
						optionTable[i][0] = i;
						if(players[i].status != 999 && i != currentPlayer)
						{
							optionTable[i][1] = 1;
						}
						else
						{
							optionTable[i][1] = -1;
						}
					}
				}
				else if(choice == 8)
				{
					System.out.println("Use Card: Jockey Club Card");

					// Jockey Club rolls dice only for the prize: stepsLeft 0 means no movement,
					// and the payout and the move to state 2 happen in finishEvent after the dice
					// are shown.
					dice[0] = randomBetween(1, 7);
					dice[1] = randomBetween(1, 7);
					
					stepsLeft = 0;
					
					System.out.println("Player [" + currentPlayer + "] roll [" + dice[0] + "][" + dice[1] + "], Win total $" + 100 * (dice[0] + dice[1]));
					
					eventData[0] = 3;
					eventData[7] = currentPlayer;
					eventData[1] = dice[0];
					eventData[2] = dice[1];
					
					// remove cards
					removeCard(choice, currentPlayer);
					
					pendingCard = 53;
					state = 7;
				}
				else if(choice == 9)
				{
					System.out.println("Use Card: Random Shift Card");
					
					// The new block is resolved at once through state 4, without stepping, so no
					// salary is paid on the way.
					players[currentPlayer].cursor = randomBetween(0, board.length);
					
					// remove cards
					removeCard(choice, currentPlayer);
					
					state = 4;
				}
				else if(choice == 10)
				{
					System.out.println("Use Card: Reverse Direction Card");
					
					optionMode = 6;
					optionTable = new int[players.length][2];
					
					for(int i = 0; i < players.length; i++)
					{
						optionTable[i][0] = i;
						if(players[i].status != 999)
						{
							optionTable[i][1] = 1;
						}
						else
						{
							optionTable[i][1] = -1;
						}
					}
				}
				else if(choice == 11)
				{
					System.out.println("Use Card: Sexy Girl Card");
					optionMode = 7;
					optionTable = new int[players.length][2];
					
					for(int i = 0; i < players.length; i++)
					{
						optionTable[i][0] = i;
						if(players[i].status != 999 && i != currentPlayer)
						{
							optionTable[i][1] = 1;
						}
						else
						{
							optionTable[i][1] = -1;
						}
					}
				}
			}
			else
			{
				System.out.println("Use Card: Option ["+choice+"] not found!");
				idleCount = 999; // kill this timer, or it will loop
			}
			
			// Reports the card as used whenever one of these ids was the pick; the report does not
			// check whether the branch above applied it.
			if(choice == 2 ||
					choice == 3 ||
					choice == 4 ||
					choice == 5 ||
					choice == 6 ||
					choice == 9)
			{
				eventData[0] = 18;
				eventData[6] = currentPlayer;
				eventData[11] = choice;
			}
			
			break;

		case 3:
			if(options != null && options.length >= 1 && choice >= 0)
			{
				stepsLeft = choice;
				
				// The chosen total is split into two faces for display: 7 gives 3 and 4, and 12
				// gives 6 and 6.
				dice[0] = (stepsLeft)/2;
				dice[1] = (stepsLeft)/2 + (stepsLeft)%2;
				
				// remove cards
				removeCard(0, currentPlayer);
				// Playing the card clears any double-six bonus, so advanceTurn grants no further
				// turn from an earlier double six.
				players[currentPlayer].bonus = 0;
				
				eventData[0] = 18;
				eventData[6] = currentPlayer;
				eventData[11] = 0;
				
				state = 3;

				System.out.println("Use Card: Gamble God Card, move = " + stepsLeft);
			}
			else
			{
				optionMode = 1;
			}
			break;
			
		case 4:
			if(options != null && options.length >= 1 && choice >= 0)
			{
				// Picks one of the target's held cards at random from its first count slots, then
				// removes Thief King from the user's hand before addCard, so the user has room for
				// the stolen card.
				int whichCard = players[choice].slots[randomBetween(0, players[choice].count)];
				
				removeCard(whichCard, choice);
				removeCard(1, currentPlayer);
				
				addCard(whichCard, currentPlayer);
				
				System.out.println("Use Card: Thief King Card, target["+choice+"] lost card ["+whichCard+"]");
				
				eventData[0] = 19;
				eventData[6] = currentPlayer;
				eventData[11] = 1;
				eventData[7] = choice;
				
				state = 2;
			}
			else
			{
				optionMode = 1;
			}
			break;
			
		case 5:
			if(options != null && options.length >= 1 && choice >= 0)
			{
				// Replaces whatever status the target had, including a god or jail countdown, with
				// the start of the hijack countdown.
				players[choice].status = 34;

				// remove cards
				removeCard(7, currentPlayer);
				
				System.out.println("Use Card: Hijack Card, target["+choice+"] sleep 3 rounds");
				
				eventData[0] = 19;
				eventData[6] = currentPlayer;
				eventData[11] = 7;
				eventData[7] = choice;
				
				state = 2;
			}
			else
			{
				optionMode = 1;
			}
			break;
			
		case 6:
			if(options != null && options.length >= 1 && choice >= 0)
			{
				// Negating direction reverses the way moveOneStep walks the ring for the target;
				// this list also lets the user pick themself.
				players[choice].direction = players[choice].direction * -1;
				
				// remove cards
				removeCard(10, currentPlayer);
				
				System.out.println("Use Card: Reverse Card, target["+choice+"] direction change to [" + players[choice].direction + "]");
				
				eventData[0] = 19;
				eventData[6] = currentPlayer;
				eventData[11] = 10;
				eventData[7] = choice;
				
				state = 2;
			}
			else
			{
				optionMode = 1;
			}
			break;
		case 7:
			if(options != null && options.length >= 1 && choice >= 0)
			{
				// Status 37 stops buying and upgrading in resolveLand and is cleared at the
				// target's next end of turn; like hijack, it replaces whatever status the target
				// had.
				players[choice].status = 37;
				
				// remove cards
				removeCard(11, currentPlayer);
				
				System.out.println("Use Card: Sexy Girl Card, target["+choice+"] cannot buy or build land for next round");

				eventData[0] = 19;
				eventData[6] = currentPlayer;
				eventData[11] = 11;
				eventData[7] = choice;
				
				state = 2;
			}
			else
			{
				optionMode = 1;
			}
			break;
		}
		
		// The menu is still open: choice is reset and options is rebuilt from whichever
		// optionTable is current, so a target list built above becomes the next set of options.
		// Rows flagged -1 are left out.
		if(state == 11) // using card still awaiting
		{
			int available = 0, ptr = 0;
			
			choice = -1;
			idleCount++;
			
			// a computer player that keeps failing to pick gives up after more than 5 tries
			if(idleCount > 5 && players[currentPlayer].aiLevel > 0)
			{
				// A stalled computer rolls unless it is jailed or hijacked, in which case its turn
				// ends instead.
				if(players[currentPlayer].status != 1 &&
						players[currentPlayer].status != 2 &&
						players[currentPlayer].status != 3 &&
						players[currentPlayer].status != 34)
				{
					state = 2;
				}
				else
				{
					state = 7;
				}
				idleCount = 0;
				return;
			}
			
			for(int i = 0; i < optionTable.length; i++)
			{
				if(optionTable[i][1] >= 0) available++;
			}
			
			options = new int[available];
			for(int i = 0; i < optionTable.length; i++)
			{
				if(optionTable[i][1] >= 0)
				{
					options[ptr] = optionTable[i][0];
					ptr++;
				}
			}
		}
		else
		{
			System.out.println("Reset option");
			idleCount = 0;
		}
	}
	
	/**
	 * Settles the block the current player stopped on. Branches that wait for a human answer
	 * return without changing state, so the same branch runs again on the next call.
	 */
	private void resolveLand()
	{
		int ultimatePrice = 0;
		int noPay = 0;

		switch(board[players[currentPlayer].cursor][0])
		{
		case 4:
		case 0:
			if(board[players[currentPlayer].cursor][5] == -1) 
			{
				int playerSave = 0;
				// God effects on the purchase price are applied in order: half for status 4..6,
				// double for 28..30, free take for 7..9, destroy for 16..18, no buying for 19..21 and 37.
				ultimatePrice = board[players[currentPlayer].cursor][1];
				
				if(players[currentPlayer].status == 4 ||
						players[currentPlayer].status == 5 ||
						players[currentPlayer].status == 6)
				{
					// A 500 block costs 250 while god 38 is active, or 1000 under god 45.
					ultimatePrice /= 2;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him save half $" + ultimatePrice);
				}
				
				
				if(players[currentPlayer].status == 28 ||
						players[currentPlayer].status == 29 ||
						players[currentPlayer].status == 30)
				{
					ultimatePrice *= 2;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him pay double $" + ultimatePrice);
				}
				
				// God 39 takes the empty block outright; the ownership check below then rules out
				// paying for it.
				if(players[currentPlayer].status == 7 ||
						players[currentPlayer].status == 8 ||
						players[currentPlayer].status == 9)
				{
					board[players[currentPlayer].cursor][5] = (currentPlayer);
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him steal empty land[" + players[currentPlayer].cursor + "]");
					
					noPay = 1;
				}
				
				if(players[currentPlayer].status == 16 ||
						players[currentPlayer].status == 17 ||
						players[currentPlayer].status == 18)
				{
					board[players[currentPlayer].cursor][5] = -1;
					board[players[currentPlayer].cursor][3] = 0;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] destroy land[" + players[currentPlayer].cursor + "]");
				}
				
				if(players[currentPlayer].status == 19 ||
						players[currentPlayer].status == 20 ||
						players[currentPlayer].status == 21 ||
						players[currentPlayer].status == 37)
				{
					noPay = 1;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] make player can't buy land[" + players[currentPlayer].cursor + "]");
				}
				
				// Buying needs money strictly above the price: a player holding 200 does not buy a
				// 200 block.
				if(board[players[currentPlayer].cursor][5] != -1 || players[currentPlayer].money <= ultimatePrice)
				{
					noPay = 1;
				}
				
				// A human's earlier prompt has an answer: 1 goes on to the purchase below,
				// anything else ends the turn without buying. The checks above run again first, so
				// price and conditions are current.
				if(awaitingAnswer)
				{
					if(choice >= 0)
					{
						if(choice == 1)
						{
							awaitingAnswer = false;
						}
						else
						{
							awaitingAnswer = false;
							state = 7;
							
							return;
						}
					}
					// wait for choice
					else
					{
						return;
					}
				}
				else if(noPay == 0) 
				{
					// A human is asked only when the purchase is possible, seeing the block in
					// slot 5 and the final price in slot 4 under prompt mode 100.
					if(players[currentPlayer].aiLevel == 0) 
					{
						choice = -1;
		
						optionMode = 100;
						eventData[6] = currentPlayer;
						eventData[5] = players[currentPlayer].cursor;
						eventData[4] = ultimatePrice;
						awaitingAnswer = true;
						return;
					}
				}
				
				// Computers buy whenever the purchase is possible; the new owner starts at level
				// 0.
				if(noPay == 0 && board[players[currentPlayer].cursor][5] == -1 
						&& players[currentPlayer].money > ultimatePrice) // auto buy
				{
					board[players[currentPlayer].cursor][5] = (currentPlayer);
					board[players[currentPlayer].cursor][3] = 0;
					players[currentPlayer].money -= ultimatePrice;
					
					eventData[0] = 5;
					eventData[4] = ultimatePrice;
					eventData[5] = players[currentPlayer].cursor;
					
					System.out.println("Player [" + currentPlayer + "] buy $" + ultimatePrice + " for Land ["  + players[currentPlayer].cursor + "]");
				}
				
				state = 7;
			}
			else if(board[players[currentPlayer].cursor][5] == (currentPlayer) && board[players[currentPlayer].cursor][3] < board[players[currentPlayer].cursor][4])
			{
				int playerSave = 0;
				// Uses the level before the upgrade: a 300 block at level 1 costs 300*100/100 =
				// 300 to reach level 2.
				ultimatePrice = (board[players[currentPlayer].cursor][1] * levelRatePercent[board[players[currentPlayer].cursor][3]])/100;
				
				if(players[currentPlayer].status == 4 ||
						players[currentPlayer].status == 5 ||
						players[currentPlayer].status == 6)
				{
					ultimatePrice /= 2;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him save half $" + ultimatePrice);
				}
				
				if(players[currentPlayer].status == 28 ||
						players[currentPlayer].status == 29 ||
						players[currentPlayer].status == 30)
				{
					ultimatePrice *= 2;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him pay double $" + ultimatePrice);
				}
				
				if(players[currentPlayer].status == 16 ||
						players[currentPlayer].status == 17 ||
						players[currentPlayer].status == 18)
				{
					board[players[currentPlayer].cursor][5] = -1;
					board[players[currentPlayer].cursor][3] = 0;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] destroy land[" + players[currentPlayer].cursor + "]");
					noPay = 1;
				}
				
				if(players[currentPlayer].status == 19 ||
						players[currentPlayer].status == 20 ||
						players[currentPlayer].status == 21 ||
						players[currentPlayer].status == 37)
				{
					noPay = 1;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] make player can't upgrade land[" + players[currentPlayer].cursor + "]");
				}
				
				if(board[players[currentPlayer].cursor][5] != (currentPlayer) || players[currentPlayer].money <= ultimatePrice)
				{
					noPay = 1;
				}
				
				if(awaitingAnswer)
				{
					if(choice >= 0)
					{
						if(choice == 1)
						{
							awaitingAnswer = false;
						}
						else
						{
							awaitingAnswer = false;
							state = 7;
							
							return;
						}
					}
					// wait for choice
					else
					{
						return;
					}
				}
				else if(noPay == 0)
				{
					if(players[currentPlayer].aiLevel == 0) 
					{
						choice = -1;
						
						optionMode = 101;
						eventData[6] = currentPlayer;
						eventData[5] = players[currentPlayer].cursor;
						eventData[4] = ultimatePrice;
						// Slot 8 carries the level the block would reach, one above its current
						// level.
						eventData[8] = board[players[currentPlayer].cursor][3] + 1;
						awaitingAnswer = true;
						return;
					}
				}
				
				if(noPay == 0 && board[players[currentPlayer].cursor][5] == (currentPlayer) && players[currentPlayer].money > ultimatePrice) // auto upgrade
				{
					board[players[currentPlayer].cursor][3]++;
					players[currentPlayer].money -= ultimatePrice;

					eventData[0] = 7;
					eventData[4] = ultimatePrice;
					eventData[5] = players[currentPlayer].cursor;
					eventData[8] = board[players[currentPlayer].cursor][3];
					eventData[7] = board[players[currentPlayer].cursor][5];
					
					System.out.println("Player [" + currentPlayer + "] build $" + ultimatePrice + " for Land ["  + players[currentPlayer].cursor + "] to level [" + board[players[currentPlayer].cursor][3] + "]");
				}
				
				state = 7;
			}
			else if(board[players[currentPlayer].cursor][5] >= 0 && board[players[currentPlayer].cursor][5] != (currentPlayer)) // need to pay toll
			{
				// Toll owed to another owner; the owner is read before any god effect, so a
				// payment goes to the original owner.
				int owner, allSameColor = 1, sameColorCount = 0, totalBlocks = 0, currentGroup;
				
				ultimatePrice = 0;
				
				owner = board[players[currentPlayer].cursor][5];
				currentGroup = board[players[currentPlayer].cursor][2];
				
				// Counts the owner's blocks among all land and flight blocks of the same group;
				// every flight has group -1, so for a flight this counts all flights the owner
				// holds. allSameColor stays 1 only when the owner holds the whole group.
				for(int i = 0; i < board.length; i++)
				{
					if((board[i][0] == 0 || board[i][0] == 4) && board[i][2] == currentGroup)
					{
						if(board[i][5] == owner)
						{
							sameColorCount++;
						}
						else
						{
							allSameColor = 0;
						}
					}
				}
				
				if(board[players[currentPlayer].cursor][0] == 0)
				{
					// A 300 land block at level 2 charges 300*3200/100 = 9600 before the group
					// term, which adds 30 or 20 times the extra owned blocks divided by 100, so 3
					// owned blocks add 30*2/100 = 0 in integer arithmetic.
					ultimatePrice = (board[players[currentPlayer].cursor][1] * tollBase[board[players[currentPlayer].cursor][3]])/100;
		
					if(allSameColor != 0) 
					{
						ultimatePrice += 30 * (sameColorCount - 1)/100;
					}
					else
					{
						ultimatePrice += 20 * (sameColorCount - 1)/100;
					}
					
				}
				else if(board[players[currentPlayer].cursor][0] == 4)
				{
					// A 300 flight whose owner holds 2 flights charges 300*2 = 600.
					ultimatePrice = board[players[currentPlayer].cursor][1] * sameColorCount;
				}
				
				if(players[currentPlayer].status == 4 ||
						players[currentPlayer].status == 5 ||
						players[currentPlayer].status == 6)
				{
					ultimatePrice /= 2;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him save half $" + ultimatePrice);
				}
				
				if(players[currentPlayer].status == 28 ||
						players[currentPlayer].status == 29 ||
						players[currentPlayer].status == 30)
				{
					ultimatePrice *= 2;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him pay double $" + ultimatePrice);
				}
				
				if(players[currentPlayer].status == 7 ||
						players[currentPlayer].status == 8 ||
						players[currentPlayer].status == 9)
				{
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] makes him steal Player [" + board[players[currentPlayer].cursor][5] + "]'s land[" + players[currentPlayer].cursor + "]");
					
					// God 39 hands the block to the payer; with the payer now the owner, the
					// payment check below fails and no toll is paid.
					board[players[currentPlayer].cursor][5] = (currentPlayer);
				}
				
				if(players[currentPlayer].status == 16 ||
						players[currentPlayer].status == 17 ||
						players[currentPlayer].status == 18)
				{
					board[players[currentPlayer].cursor][5] = -1;
					board[players[currentPlayer].cursor][3] = 0;
					
					System.out.println("Player [" + currentPlayer + "]'s God[" + players[currentPlayer].status + "] destroy land[" + players[currentPlayer].cursor + "]");
				}
				
				// The owner's god with status 10..12 doubles the toll after the payer's own
				// adjustments.
				if(board[players[currentPlayer].cursor][5] >= 0 && (players[board[players[currentPlayer].cursor][5]].status == 10 ||
						players[board[players[currentPlayer].cursor][5]].status == 11 ||
						players[board[players[currentPlayer].cursor][5]].status == 12))
				{
					System.out.println("Player [" + currentPlayer + "]'s opponent Player[" + board[players[currentPlayer].cursor][5] + "]'s God[" + players[board[players[currentPlayer].cursor][5]].status + "] makes him pay double $" + ultimatePrice);
					
					ultimatePrice *= 2;
				}
									
				// The owner is read again because the god effects above may have changed or
				// cleared it.
				if(board[players[currentPlayer].cursor][5] >= 0 && board[players[currentPlayer].cursor][5] != (currentPlayer))
				{
					// no toll while the owner is in jail
					if(players[board[players[currentPlayer].cursor][5]].status == 1 || 
							players[board[players[currentPlayer].cursor][5]].status == 2 ||
							players[board[players[currentPlayer].cursor][5]].status == 3)
					{
						System.out.println("Player [" + currentPlayer + "]'s opponent player[" + board[players[currentPlayer].cursor][5] + "] is in jail, no need to pay $" + ultimatePrice + "! Yes!");
						eventData[0] = 10;
						eventData[7] = board[players[currentPlayer].cursor][5];
						eventData[4] = 7;
					}
					else // pay
					{
						if(ultimatePrice > 0)
						{
							// A payer whose money is at most the toll hands over all of it and is
							// left at 0, which advanceTurn then treats as bankruptcy.
							if(players[currentPlayer].money <= ultimatePrice) 
							{
								ultimatePrice = players[currentPlayer].money;
								
								players[currentPlayer].money -= ultimatePrice;
								players[owner].money += ultimatePrice;
								
								System.out.println("Player [" + currentPlayer + "] (bankrupt!) pay $" + ultimatePrice + " to Player [" + owner + "]");
							}
							else
							{
								players[currentPlayer].money -= ultimatePrice;
								players[owner].money += ultimatePrice;
								
								System.out.println("Player [" + currentPlayer + "] pay $" + ultimatePrice + " to Player [" + owner + "]");
								
							}
							
							eventData[0] = 6;
							eventData[4] = ultimatePrice;
							eventData[6] = currentPlayer;
							eventData[7] = owner;
							eventData[5] = players[currentPlayer].cursor;
						}
					}
				}
				
				state = 7;
			}
			else // owned by me and fully upgraded
			{
				state = 7;
			}
			break;
		// Type 8 blocks do nothing.
		case 8:
			state = 7;
			break;
		case 2:
			{
				// Searches forward from this block, wrapping past block 0, for the first jail
				// block; the layout has one, so from the go-to-jail block at 40 the search passes
				// block 0 and stops at block 8.
				int ptrAllPlans = -1;
				int locationAllPlans = players[currentPlayer].cursor;
				int hasEscape = 0;
				
				for(int i = 0; i < board.length && ptrAllPlans == -1; i++)
				{
					if(board[(locationAllPlans + i)%board.length][0] == 3)
					{
						ptrAllPlans = (locationAllPlans + i)%board.length;
					}
				}
				
				for(int i = 0; i < players[currentPlayer].count; i++)
				{
					if(players[currentPlayer].slots[i] == 4) hasEscape = 1;
				}
				
				if(hasEscape != 0)
				{
					if(awaitingAnswer)
					{
						if(choice >= 0)
						{
							if(choice == 1)
							{
								hasEscape = 1;
							}
							else
							{
								hasEscape = 0;
							}
							
							awaitingAnswer = false;
						}
						else
						{
							return;
						}
					}
					else
					{
						if(players[currentPlayer].aiLevel == 0)
						{
							choice = -1;
		
							// A human holding the card is asked under prompt mode 102; a computer
							// holding it always spends it and stays on this block.
							optionMode = 102;
							eventData[6] = currentPlayer;
							eventData[11] = 4;
							awaitingAnswer = true;
							return;
						}
					}
				}
				
				if(hasEscape != 0)
				{
					eventData[0] = 18;
					eventData[6] = currentPlayer;
					eventData[11] = 4;
					removeCard(4, currentPlayer);
					
					state = 7;
				}
				else
				{
					// The piece moves straight to jail, so no salary is paid on the way.
					players[currentPlayer].cursor = ptrAllPlans;
					
					players[currentPlayer].status = 1;
					
					// going to jail clears the pending bonus
					players[currentPlayer].bonus = 0;
					
					eventData[0] = 8;
					eventData[5] = players[currentPlayer].cursor;
					eventData[7] = currentPlayer;
	
					state = 7;
				}
			}
			break;
		case 3:
			state = 7;
			break;
			
		case 6:
			if(opportunity == -1)
			{
				// Draws 13..17, the events that ask a yes/no question first.
				opportunity = randomBetween(13, 18); 
			}
			
			System.out.println("Opptunity ["+opportunity+"]!");

			applyEvent(opportunity);
			
			state = 5;
			break;
			
		case 7:
			System.out.println("Special Event ["+opportunity+"]!");
			// Draws 0..11, the events that need no answer; applyEvent draws again inside when the
			// drawn event cannot apply.
			opportunity = randomBetween(0, 12);
			applyEvent(opportunity);

			state = 7;
			break;
		case 5:
			{
				System.out.println("Enter Shop");
				int[] allowedShopItems = new int[12];
				int ptr = 0;
				
				optionTable = new int[12][2];
				
				// A player already holding three cards gets no shop: ptr stays 0 and the turn
				// ends.
				if(players[currentPlayer].count < 3)
				{
					// Offers cards nobody owns whose price is strictly below the player's money.
					for(int i = 0; i < shop.length; i++)
					{
						optionTable[i][0] = shop[i][0];
						
						// select and build menu of available cards
						if(shop[i][2] == -1 && shop[i][1] < players[currentPlayer].money)
						{
							optionTable[i][1] = 1;
							allowedShopItems[ptr] = shop[i][0];
							ptr++;
						}
						else
						{
							optionTable[i][1] = -1;
						}
					}
				}
				
				// options holds the offered ids in row order, the same ids the display can read
				// through optionTable.
				if(ptr > 0)
				{
					options = new int[ptr];
					
					for(int i = 0; i < ptr; i++)
					{
						options[i] = allowedShopItems[i];
						System.out.println("Card ["+options[i]+"] added to options");
					}
					optionMode = 0;
					choice = -1;
					state = 11;
				}
				else
				{
					state = 7;
				}
			}
			break;
		default:
			state = 7;
			break;
		}
	}
	
	
	
	/**
	 * Applies event eid to the current player; for 13..17 it first needs a yes/no answer, and for
	 * a human that means returning until choice is set. Events 2, 3, 6 and 9 change money through
	 * instantMoney at the end, while the others change it directly.
	 */
	public final void applyEvent(int eid)
	{
		int instantMoney = 0, answer = -1, option = -1;
		
		// events 13 to 17 ask a yes/no question first
		switch(eid)
		{
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			// A human's answer has arrived when choice is 0 or more: 1 counts as yes and any other
			// value as no.
			if(awaitingAnswer)
			{
				if(choice >= 0)
				{
					if(choice == 1)
					{
						System.out.println("player answered true");
						answer = 1;
					}
					else
					{
						System.out.println("player answered true");
						answer = 0;
					}
					
					awaitingAnswer = false;
					choice = -1;
				}
				// wait for choice
				else
				{
					return;
				}
			}
			else if(players[currentPlayer].aiLevel == 0)
			{
				choice = -1;

				// A human is asked under prompt mode 104 and the method returns; afterOpportunity
				// keeps calling back until the answer arrives.
				optionMode = 104;
				eventData[6] = currentPlayer;
				awaitingAnswer = true;
				return;
			}
			if(answer < 0) answer = randomBetween(0, 2);
			// The answer picks a pair of outcomes and a coin flip picks one of them: yes gives
			// option 2 or 3, no gives 0 or 1. Computers answer at random.
			option = answer * 2 + randomBetween(0, 2);
			break;
		default:
			break;
		}
		
		switch(eid)
		{
		// Every flight's price is multiplied by 10, which also scales flight tolls and is kept by
		// saveGame.
		case 0:
			for(int i = 0; i < board.length; i++)
			{
				if(board[i][0] == 4)
				{
					board[i][1] = board[i][1] * 10;
				}
			}
			eventData[0] = 21;
			break;
		// Group 5 blocks get ten times their price, raising their purchase, upgrade and toll
		// amounts.
		case 1:
			for(int i = 0; i < board.length; i++)
			{
				if(board[i][2] == 5)
				{
					board[i][1] = board[i][1] * 10;
				}
			}
			eventData[0] = 22;
			break;
		case 2:
			System.out.println("Player [" + currentPlayer + "] Win Horse $1000");
			instantMoney = 1000;

			eventData[0] = 23;
			eventData[7] = currentPlayer;
			eventData[4] = 1000;
			break;
		case 3:
			System.out.println("Player [" + currentPlayer + "] Win Mark6 $1000");
			instantMoney = 1000;
				
			eventData[0] = 24;
			eventData[7] = currentPlayer;
			eventData[4] = 1000;
			break;
		// Returns one random held card to the shop; with an empty hand, another event 0..11 is
		// drawn and applied instead.
		case 4:
			{
				if(players[currentPlayer].count > 0)
				{
					int toBeRemove = players[currentPlayer].slots[randomBetween(0, players[currentPlayer].count)];
					
					removeCard(toBeRemove, currentPlayer);
						
					eventData[0] = 25;
					eventData[7] = currentPlayer;
					eventData[11] = toBeRemove;
				}
				else
				{
					opportunity = randomBetween(0, 12); 
					applyEvent(opportunity);
					return;
				}
			}
			break;
		case 5:
			{
				if(players[currentPlayer].count < 3)
				{
					int toBeAdd;
					// look for a card nobody owns
					for(toBeAdd = randomBetween(0, shop.length); shop[toBeAdd%shop.length][2] >= 0 && toBeAdd < shop.length*2; toBeAdd++);
					
					// The scan above starts at a random card and walks at most two laps of the 12
					// cards to the first unowned one: starting at 10 with cards 10 and 11 owned
					// and card 0 free, it stops at 12 and grants card 12 % 12 = 0.
					if(toBeAdd < shop.length * 2 && players[currentPlayer].count < 3)
					{
						addCard(toBeAdd%shop.length, currentPlayer);
						
						eventData[0] = 25;
						eventData[7] = currentPlayer;
						eventData[11] = (toBeAdd%shop.length);
					}
					else
					{
						opportunity = randomBetween(0, 12); 
						applyEvent(opportunity);
						return;
					}
				}
				else
				{
					opportunity = randomBetween(0, 12); 
					applyEvent(opportunity);
					return;
				}
			}
			break;
		case 6: 
			System.out.println("Player [" + currentPlayer + "] pay friend $1000");
			instantMoney = -1000;
			
			eventData[0] = 27;
			eventData[7] = currentPlayer;
			eventData[4] = 1000;
			break;
			
		// Every block above level 0 loses one level, whoever owns it.
		case 7:
			System.out.println("Player [" + currentPlayer + "] trigger SARS");
			
			for(int i = 0; i < board.length; i++)
			{
				if(board[i][3] > 0)
				{
					board[i][3]--;
				}
			}
			eventData[0] = 28;
			break;
		// Every owned block below its highest level gains one level.
		case 8:
			System.out.println("Player [" + currentPlayer + "] win Football");
			
			for(int i = 0; i < board.length; i++)
			{
				if(board[i][3] < board[i][4] && board[i][5] >= 0)
				{
					board[i][3]++;
				}
			}
			eventData[0] = 29;
			break;
		case 9:
			{
            	System.out.println("Player [" + currentPlayer + "] pay Rubbish $1500");
            	instantMoney = -1500;

				eventData[0] = 30;
				eventData[7] = currentPlayer;
				eventData[4] = 1500;
			}
			break;
		case 10: 
			{
				selectedLand = -1;
				int traverse = randomBetween(0, board.length);
				
				// Starts at a random block and upgrades the first one the player owns that can
				// still go up; if there is none, another event is drawn.
				for(int i = 0; i < board.length && selectedLand == -1; i++)
				{
					if(board[(i + traverse)%board.length][5] == currentPlayer && board[(i + traverse)%board.length][3] < board[(i + traverse)%board.length][4])
					{
						selectedLand = (i + traverse)%board.length;
						board[selectedLand][3]++;
					}
				}
				
				if(selectedLand >= 0)
				{
					eventData[0] = 31;
					eventData[7] = currentPlayer;
					eventData[5] = selectedLand;
					eventData[8] = board[selectedLand][3];
					
					System.out.println("Player [" + currentPlayer + "] make land [" + selectedLand + "] upgrade");
					break;
				}
				else
				{
					opportunity = randomBetween(0, 12); 
					applyEvent(opportunity);
					return;
				}
			}
		case 11: 
			{
				selectedLand = -1;
				// Works like event 10 in reverse: the first owned block above level 0, counting
				// from a random start, loses a level.
				int traverse = randomBetween(0, board.length);
				
				for(int i = 0; i < board.length && selectedLand == -1; i++)
				{
					if(board[(i + traverse)%board.length][5] == currentPlayer && board[(i + traverse)%board.length][3] > 0)
					{
						selectedLand = (i + traverse)%board.length;
						board[selectedLand][3]--;
					}
				}

				if(selectedLand >= 0)
				{
					eventData[0] = 32;
					eventData[7] = currentPlayer;
					eventData[5] = selectedLand;
					eventData[8] = board[selectedLand][3];
					
					System.out.println("Player [" + currentPlayer + "] make land [" + selectedLand + "] downgrade");
					break;
				}
				else
				{
					opportunity = randomBetween(0, 12); 
					applyEvent(opportunity);
					return;
				}
			}
			
		// Money changes in these question events are not clamped at 0, unlike instantMoney, so a
		// loss can leave a negative balance that advanceTurn treats as bankruptcy.
		case 13:
			if(option == 0) // lose 1000
			{
				players[currentPlayer].money -= 1000;
				
				eventData[0] = 33;
				eventData[7] = currentPlayer;
				eventData[4] = 1000;
			}
			else if(option == 1) // win 1000
			{
				players[currentPlayer].money += 1000;
				
				eventData[0] = 34;
				eventData[7] = currentPlayer;
				eventData[4] = 1000;
			}
			else if(option == 2) // win 2000
			{
				players[currentPlayer].money += 2000;
				
				eventData[0] = 35;
				eventData[7] = currentPlayer;
				eventData[4] = 2000;
			}
			else if(option == 3) // lose 2000
			{
				players[currentPlayer].money -= 2000;
				
				eventData[0] = 36;
				eventData[7] = currentPlayer;
				eventData[4] = 2000;
			}
			// choice carries the outcome out for the display; resolveLand and afterOpportunity set
			// state to 5 after this returns, replacing the 7 set here.
			choice = option;
			state = 7;
			break;		
			
			
		case 14:
			// A full hand or a no-jail card held by anyone turns option 1 into option 0.
			if(option == 0 || (option == 1 && (players[currentPlayer].count >= 3 || shop[4][2] >= 0))) // next turn bonus
			{
				players[currentPlayer].bonus = 38;
				
				eventData[0] = 37;
				eventData[7] = currentPlayer;
				eventData[4] = 2000;
			}
			else if(option == 1) // no jail card
			{
				addCard(4, currentPlayer);
				
				eventData[0] = 38;
				eventData[7] = currentPlayer;
				eventData[11] = 4;
			}
			else if(option == 2) // lose 2000
			{
				players[currentPlayer].money -= 2000;
				
				eventData[0] = 39;
				eventData[7] = currentPlayer;
				eventData[4] = 2000;
			}
			else if(option == 3) // win 3000
			{
				players[currentPlayer].money += 3000;
				
				eventData[0] = 40;
				eventData[7] = currentPlayer;
				eventData[4] = 3000;
			}
			choice = option;
			state = 7;
			break;
			
			
		case 15:
			// Option 1 grants god 44 only while nobody holds a god, and otherwise falls to the
			// 1000 loss with option 0; granting it also removes the god block from the board.
			if(option != 0 && (option != 1 || godOwner == -1))
			{
				if(option == 1) // take god 44
				{
					players[currentPlayer].status = 22;
					
					eventData[0] = 42;
					eventData[7] = currentPlayer;
					eventData[9] = 44;
					
					godBlock = -1;
					godOwner = currentPlayer;
					pendingAction = 44;
				}
				else if(option == 2) // lose 2000
				{
					players[currentPlayer].money -= 2000;
					
					eventData[0] = 43;
					eventData[7] = currentPlayer;
					eventData[4] = 2000;
				}
				else if(option == 3) // next turn bonus
				{
					players[currentPlayer].bonus = 38;
					
					eventData[0] = 44;
					eventData[7] = currentPlayer;
				}
			}
			else // lose 1000
			{
				players[currentPlayer].money -= 1000;
				
				eventData[0] = 41;
				eventData[7] = currentPlayer;
				eventData[4] = 1000;
			}
			
			choice = option;
			
			state = 7;
			break;
			
		case 16:
			
			if(option == 0) // earn 1000
			{
				players[currentPlayer].money += 1000;
				
				eventData[0] = 45;
				eventData[7] = currentPlayer;
				eventData[4] = 1000;
			}
			else if(option == 1) // lose 1500
			{
				players[currentPlayer].money -= 1500;
				
				eventData[0] = 46;
				eventData[7] = currentPlayer;
				eventData[4] = 1500;
			}
			// A full hand or a no-jail card held by anyone turns option 2 into option 3.
			else if(option == 2 && players[currentPlayer].count < 3 && shop[4][2] == -1) // no jail card
			{
				addCard(4, currentPlayer);
				
				eventData[0] = 47;
				eventData[7] = currentPlayer;
				eventData[11] = 4;
			}
			else if(option >= 2) // lose 1000
			{
				players[currentPlayer].money -= 1000;
				
				eventData[0] = 48;
				eventData[7] = currentPlayer;
				eventData[4] = 1000;
			}
			
			choice = option;
			
			state = 7;
			break;
			
		// Option 2 grants god 41 while nobody holds a god; option 3, or option 2 while a god is
		// held, sends the player to jail.
		case 17:
			if(option == 0) // lose 1500
			{
				players[currentPlayer].money -= 1500;
				
				eventData[0] = 49;
				eventData[7] = currentPlayer;
				eventData[4] = 1500;
			}
			else if(option == 1) // next turn bonus
			{
				players[currentPlayer].bonus = 38;
				
				eventData[0] = 50;
				eventData[7] = currentPlayer;
			}
			else if(option != 3 && (option != 2 || godOwner == -1))
			{
				if(option == 2) // take god 41
				{
					players[currentPlayer].status = 13;
					godBlock = -1;
					godOwner = currentPlayer;
					
					eventData[0] = 51;
					eventData[7] = currentPlayer;
					eventData[9] = 41;
				}
			}
			else // go to jail
			{
				// Same forward search as the go-to-jail block; the piece jumps there, so no salary
				// is paid on the way.
				int ptrAllPlans = -1;
				int locationAllPlans = players[currentPlayer].cursor;
				
				for(int i = 0; i < board.length && ptrAllPlans == -1; i++)
				{
					if(board[(locationAllPlans + i)%board.length][0] == 3)
					{
						ptrAllPlans = (locationAllPlans + i)%board.length;
					}
				}
				
				players[currentPlayer].cursor = ptrAllPlans;
				players[currentPlayer].status = 1;

				eventData[0] = 52;
				eventData[7] = currentPlayer;
				eventData[5] = players[currentPlayer].cursor;
				
				state = 7;
			}
			choice = option;

			state = 7;
			break;
		default:
			break;
		}
		
		if(instantMoney != 0)
		{
			// Losses through instantMoney stop at 0: a player holding 600 who must pay 1500 is
			// left with 0, which bankrupts them at end of turn.
			if(players[currentPlayer].money + instantMoney < 0) // bankrupt
				players[currentPlayer].money = 0;
			else
				players[currentPlayer].money = players[currentPlayer].money + instantMoney;
		}
	}

	/**
	 * Reads a resource image as a byte table: two height bytes, two width bytes, then one byte per
	 * pixel row by row, through a 1024-byte buffer that is refilled as it empties. Any exception,
	 * including the one a missing resource causes at the first read, is swallowed, leaving null
	 * when it happens before the table is allocated.
	 */
	public static final byte[][] loadResourceTable(String filename)
	{
		byte[][] ret = null;
		try
		{
	        int len = 0, picePos = 0, ptr = 0, read = 0, w = 0, h = 0, len2 = 0;
	        byte[] header = new byte[1024]; // big buffer
	        byte[] data;
	     	   
			InputStream fi = MonopolyGame.class.getResourceAsStream(filename);
			   
			read = fi.read(header);
			ptr = 0;
			// Each size is (first byte << 4) | second byte; bytes 2 and 0 give 32.
			h = (int)(header[ptr] << 4);
			ptr++;
			h |= header[ptr];
			ptr++;
			w = (int)(header[ptr] << 4);
			ptr++;
			w |= header[ptr];
			ptr++;
			
			len2 = w * h;
			
			ret = new byte[h][w];
			
			len = read - 4;
			data = header;
			picePos = 0;
			
			// Stops after w*h pixels or when a refill reads nothing more; pixels past the end of
			// the stream stay 0.
			while(len > 0 && picePos < len2)
			{
				if(data[ptr] == 255)
				{
					ret[picePos/w][picePos%w] = (byte)-1; // white -> transparent
				}
				else
				{
					ret[picePos/w][picePos%w] = data[ptr];
				}
				
				picePos++;
				len--;
				ptr++;
				if(len <= 0)
				{
					len = fi.read(header);
					ptr = 0;
					data = header;
				}
			}
			fi.close();
		}
		catch (Exception ex)
		{
		}
		
		return ret;
	}

	/*************************
	 * All about saving
	 */

	public final void saveGame()
	{
		// Rebuilds saveText as '&'-terminated sections: board rows as "price,level,owner,." each,
		// shop owners, currentPlayer, turnCount, pendingAction, godBlock, godOwner, then each
		// player's save() text. A block priced 200 at level 1 owned by player 2 is written
		// "200,1,2,."; block type, group and highest level come from initBoard when loading.
		saveText.delete(0, saveText.length());
		
		for(int i = 0; i < board.length; i++)
		{
			saveText.append(""+board[i][1]).append(","); // price
			saveText.append(""+board[i][3]).append(","); // level
			saveText.append(""+board[i][5]).append(","); // owner
			saveText.append(".");
		}
		
		saveText.append("&");
		
		// shop list
		for(int i = 0; i < shop.length; i++)
		{
			saveText.append(""+shop[i][2]).append("."); // owner
		}
		
		saveText.append("&");
		saveText.append(""+currentPlayer).append("&");
		saveText.append(""+turnCount).append("&");
		saveText.append(""+pendingAction).append("&");
		saveText.append(""+godBlock).append("&");
		saveText.append(""+godOwner).append("&");
		
		// player
		for(int i = 0; i < players.length; i++)
		{
			// loadGame splits this section on '.', so a player's save() text must contain neither
			// '.' nor '&'.
			saveText.append(players[i].save()).append(".");
		}
		
		saveText.append("&");
		
		System.out.println("save game: " + saveText.toString());
	}
	
	/**
	 * Restores a game from saveGame text: startGame(0, 4) builds a default four-player game at
	 * state 0, then the saved board columns, shop owners, counters and players overwrite it in the
	 * order they were written. Returns true when it finishes; malformed text throws out of
	 * Integer.parseInt or the array indexing instead.
	 */
	public final boolean loadGame(String data)
	{
		String[] subData;

        System.out.println("data: " + data);
		// The player count is fixed at 4 here; saved players past the fourth are ignored, and
		// missing ones keep fresh defaults.
		startGame(0, 4);
		System.out.println("a");
		
		String[] sections = GameCanvas.split(data, "&");
		String[] boardData = GameCanvas.split(sections[0], ".");
		
		// Bounded by both lengths, so a shorter save leaves the starting values in the remaining
		// rows.
		for(int r = 0; r < boardData.length && r < board.length; r++)
		{
			System.out.println("r: " + r);
			subData = GameCanvas.split(boardData[r], ",");
			
			board[r][1] = Integer.parseInt(subData[0]); // price
			board[r][3] = Integer.parseInt(subData[1]); // level
			board[r][5] = Integer.parseInt(subData[2]); // owner
		}
		System.out.println("b");

		String[] shopData = GameCanvas.split(sections[1], ".");
		for(int r = 0; r < shopData.length && r < shop.length; r++)
		{
			shop[r][2] = Integer.parseInt(shopData[r]); // owner
		}
		System.out.println("c");
		
		// current player, turn count, god type, god block, god owner
		currentPlayer = Integer.parseInt(sections[2]);
		// The game resumes at state 0, where handleTurnStart sees lastPlayer at -1 and raises the
		// loaded turnCount by one.
		turnCount = Integer.parseInt(sections[3]);
		pendingAction = Integer.parseInt(sections[4]);
		godBlock = Integer.parseInt(sections[5]);
		godOwner = Integer.parseInt(sections[6]);
		System.out.println("d");
		
		String[] resetPlayerArr = GameCanvas.split(sections[7], ".");
		
		for(int p = 0; p < resetPlayerArr.length && p < players.length; p++)
		{
			players[p].load(resetPlayerArr[p]);
		}
		System.out.println("e");
		return true;
	}
}
