/*
 * Holds one 9x9 Sudoku game. It loads a puzzle for a difficulty level from a packed resource or a
 * built-in grid, scrambles it, and works out the solution with its own logical solver. Player
 * input (setValue, toggleNote, moveCursor) edits the cell at the shared static cursor and only
 * raises flags; processPending later runs checkConflicts, which rebuilds marks, the completion
 * state and candidate masks and sends sound events. draw2 paints the grid from values, fixed and
 * marks. The solver keeps per-cell 9-bit candidate masks (bit d-1 for digit d), tries singles,
 * box/line intersections and naked subsets, then trial placements tested on a copied board; all
 * grids are indexed [x][y].
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SudokuBoard {    
	/**
	 * Negative entries are also handled: setValue and toggleNote refuse such cells, and draw2
	 * gives them background tile 0.
	 */
	public byte values[][];			// 0 = empty, 1/2/3/4/5/6/7/8/9 = value
	/**
	 * Holds the givens plus any cell the solver commits; a positive entry blocks setValue, and
	 * draw2 draws such digits with number sprite 2.
	 */
	public byte fixed[][];			// 0 = empty, 1/2/3/4/5/6/7/8/9 = value
	/**
	 * Per-cell state codes: 1 is a conflict (set by checkConflicts), 3 a checked correct entry, 4
	 * a checked wrong entry, 5 a hint target; draw2 draws background tile marks-2 for any code
	 * above 1.
	 */
	public byte marks[][];
	/**
	 * Bit d-1 is set when digit d can still go in an empty cell; filled cells hold 0.
	 */
	public int candidates[][];
	/**
	 * Solution grid, filled by printAnswer and compared against by findMismatch and
	 * clearWrongValues.
	 */
	public byte answer[][];
	/**
	 * Up to four pencil-mark digits per cell, slot 3 being the newest; null on boards built by the
	 * copy constructor.
	 */
	public byte notes[][][];
	
	/**
	 * Static, so the cursor position is shared by every board instance, including solver copies.
	 */
	public static int cursorX;
	public static int cursorY;
	/**
	 * Cleared by setValue, then set or cleared per cell by checkConflicts and set again by draw2
	 * for each cell drawn with a conflict mark.
	 */
	public static boolean hasConflict;
	public int level;
	/**
	 * Set only by checkConflicts; while true, setValue, toggleNote and moveCursor ignore input and
	 * checkConflicts returns at once.
	 */
	private boolean complete;
	
    /**
     * First grid index (x) and second index (y) of the last cell the solver placed or corrected;
     * step resets both to -1 before trying.
     */
    public int lastRow;
    public int lastCol;
	/**
	 * Cell last edited through setValue, checked for sounds in checkConflicts and then reset to
	 * -1.
	 */
	public int pendingRow;
	public int pendingCol;
	public boolean unusedFlag;
	public int unusedCount;
	private boolean cursorHidden;
	public static SudokuGame game;
    /**
     * Deferred requests consumed by processPending: pendingCheck runs a silent conflict check,
     * pendingVerify one that sends sound events.
     */
    public boolean pendingCheck;
    public boolean pendingVerify;
    /**
     * Set by the first conflict found, so the conflict message is printed only once per board.
     */
    public boolean dirty;
    private static boolean busy = false;  
	private static boolean debugFlag = false;
	
	public static Image image = null;
	
	//--------------------------------------------------------------------------
	public SudokuBoard (SudokuBoard source, SudokuGame parent) {
		int n, m;
		
        game = parent;

		// The copy gets its own arrays: values, fixed and answer are copied, marks and candidates
		// start empty and notes stays null, so any note handling is skipped on copies.
		values = new byte[9][9];
		marks = new byte[9][9];
        candidates = new int[9][9];
		fixed = new byte[9][9];
		answer = new byte[9][9];

		for (n = 0; n < 9; n ++) {
            for (m = 0; m < 9; m++) { 
    			values[m][n]  = source.values[m][n];
	    		fixed[m][n] = source.fixed[m][n];
				answer[m][n] = source.answer[m][n];
			}
		}
        // Asks processPending to run a silent conflict check on the copied values.
        this.pendingCheck = true;
	}
	
	//--------------------------------------------------------------------------
	public SudokuBoard(int level) {
		int n, m;
		
		this.level = level;
		// Starts the cursor on the centre cell.
		SudokuBoard.cursorY = 4;
		SudokuBoard.cursorX = 4;

		// Load the puzzle numbers from the Archive.
		if (!this.loadPuzzle(level)) {
			// Cannot load grids.  Hard code puzzles.
			if(this.level == 0) {
				// Built-in grids exist only for levels 0 to 3; any other level leaves values unset
				// when the resource cannot be read.
				values = new byte[][]{{0,0,6,0,0,0,2,0,4},{3,4,2,0,0,6,0,1,0},{0,0,0,0,0,2,0,0,0},{0,0,3,6,7,0,4,0,5},{0,0,9,4,0,5,3,0,0},{1,0,4,0,9,3,8,0,0},{0,0,0,5,0,0,0,0,0},{0,6,0,1,0,0,9,5,7},{7,0,5,0,0,0,1,0,0}};
			} else if(this.level == 1) {
				values = new byte[][]{{1,0,0,6,3,0,0,0,5},{0,6,0,5,0,7,0,0,0},{3,0,7,0,0,0,0,6,0},{0,0,0,3,0,0,0,2,0},{9,0,2,0,0,0,4,0,8},{0,7,0,0,0,2,0,0,0},{0,9,0,0,0,0,5,0,4},{0,0,0,4,0,5,0,7,0},{8,0,0,0,6,3,0,0,1}};
			} else if(this.level == 2) {
				values = new byte[][]{{4,0,5,3,0,0,0,0,6},{0,7,0,0,2,0,0,0,0},{0,0,0,9,0,0,0,8,0},{0,8,0,0,0,3,0,0,0},{5,3,0,8,0,4,0,9,1},{0,0,0,1,0,0,0,5,0},{0,4,0,0,0,9,0,0,0},{0,0,0,0,7,0,0,4,0},{3,0,0,0,0,1,6,0,2}};
			} else if(this.level == 3) {
				values = new byte[][]{{3,0,1,0,0,2,4,0,0},{0,6,4,0,9,0,0,0,0},{0,0,0,0,5,0,0,0,2},{0,0,5,3,0,0,0,4,0},{0,0,6,0,0,0,1,0,0},{0,1,0,0,0,9,7,0,0},{1,0,0,0,6,0,0,0,0},{0,0,0,0,3,0,9,8,0},{0,0,3,4,0,0,6,0,7}};
			}
		}
		
        // Scramble the puzzle
    	this.generate(-1);               	
        	
        // These arrays are allocated after scrambling because generate replaces values with new
        // arrays.
        this.marks = new byte[9][9];
        this.candidates = new int[9][9];
		this.answer = new byte[9][9];
		this.fixed = new byte[9][9];
		this.notes = new byte[9][9][4];

		// The scrambled starting digits become the givens; copying before generate would leave
		// fixed out of step with values.
		for (n = 0; n < 9; n ++) {
			for (m = 0; m < 9; m ++) {
				fixed[m][n] = values[m][n];
			}
		}
	}
	
	//--------------------------------------------------------------------------
    public SudokuBoard(boolean checkArchive, int version) {
    	// Always builds a level 0 puzzle; the version number is only stored.
    	this(0);
    	this.unusedCount = version;
    	// Solves the puzzle once so answer is filled, then restores the starting grid.
    	this.printAnswer();
    }
    
	//--------------------------------------------------------------------------
	public void setValue(int value) {
		int n = 0;
		// A solved board accepts no more entries.
		if (complete) return;
		// Negative cells, negative values and positive givens are ignored, so nothing is queued
		// for them.
		if (!(values[cursorX][cursorY] < 0 || value < 0 || fixed[cursorX][cursorY] > 0)) {
			pendingRow = cursorX;
			pendingCol = cursorY;
			if (fixed[cursorX][cursorY] == 0) {
				// Entering 0 on an already empty cell clears its pencil marks; entering 0 on a
				// filled cell only empties it and keeps the notes.
				if ((notes != null) && (value == 0) && (values[cursorX][cursorY] == 0)) {
					for (n = 0; n < 4; n++) {
						notes[cursorX][cursorY][n] = 0;
					}
				}
                values[cursorX][cursorY] = (byte) value; 
				hasConflict = false;
			}
            // The actual check runs later in processPending, which calls checkConflicts(true) to
            // mark duplicates and send the sound event.
            pendingVerify = true;
		}
	}

	//--------------------------------------------------------------------------
	public void toggleNote(int value) {
		int n;
		if (complete) return;
		if (!((values[cursorX][cursorY] < 0) || (value < 0))) {
			if (notes != null) {
				// Notes are only edited on empty cells.
				if (values[cursorX][cursorY] == 0) {
					for (n = 0; n < 4; n++) {
						// If the digit is already noted, slots 0..n-1 move up by one and slot 0 is
						// zeroed, removing it and keeping the others in order; e.g. [0,2,5,7]
						// toggling 5 gives [0,0,2,7].
						if (notes[cursorX][cursorY][n] == value)
						{
							while (n > 0) {
								notes[cursorX][cursorY][n] = notes[cursorX][cursorY][n-1];
								n--;
							}
							notes[cursorX][cursorY][0] = 0;
							return;
						}
					}
					// A new digit pushes the oldest slot out; e.g. [1,2,5,7] adding 9 gives
					// [2,5,7,9].
					for (n = 0; n < 3; n++) {
						notes[cursorX][cursorY][n] = notes[cursorX][cursorY][n + 1];
					}
					notes[cursorX][cursorY][3] = (byte) value;
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	public void moveCursor(int dir) {
		// Directions: 1 up, 2 down, 3 left, 4 right; 0 is no move.
		if (dir == 0 || complete) return;

		if (dir == 3) cursorX -= 1;
		if (dir == 4) cursorX += 1;
		if (dir == 1) cursorY -= 1;
		if (dir == 2) cursorY += 1;
		
		// The cursor wraps, so moving left from x 0 lands on x 8.
		if (cursorX < 0) cursorX = 8;
		if (cursorX > 8) cursorX = 0;
		if (cursorY < 0) cursorY = 8;
		if (cursorY > 8) cursorY = 0;

        this.cursorHidden = false;
	}
    
	//--------------------------------------------------------------------------
    public void processPending(int maxTime) {
        // The silent check runs first, so a board copied with pendingCheck gets its marks before
        // any verify pass sends sounds.
        if (this.pendingCheck) {
            this.pendingCheck = false;
            checkConflicts(false);
        }
        if (this.pendingVerify) {
            this.pendingVerify = false;
            this.checkConflicts(true);
        }
        busy = false;
	}
	
	//--------------------------------------------------------------------------
	public void draw2(Graphics g, boolean updateNeeded) {
		try {
	        // Centres a grid nine tiles wide on the screen, then shifts it left and up by a few
	        // fixed pixels.
	        int originX = (SudokuGame.screenWidth >> 1) - ((SudokuGame.tileHeight * 9) / 2) - 1 - 3 - 4;
	        int originY = (SudokuGame.screenHeight >> 1) - ((SudokuGame.tileHeight * 9) / 2) - 1 - 3 - 6;									
			int x, y;
	                        			
			SudokuGame.drawPuzzleBackground(g, originX, originY);
	        
			// Draw cell backgrounds
	        for (y = 0; y < 9; y++) {
	            for (x = 0; x < 9; x++) {
					int index = -1;
					// A conflict mark (1) draws no background; marks 3, 4 and 5 replace the tile
					// chosen for a negative value.
					if (values[x][y] < 0) {
						index = 0;
					}				
					if (marks[x][y] > 1) {
						index = marks[x][y] - 2;
					}				
					if (index >= 0) {
						// Each cell advances by tileHeight plus one pixel, with one extra pixel
						// per 3x3 band crossed; e.g. x 4 gives 4*tileHeight + 1 + 4.
						SudokuGame.drawTile2(g, index, originX + (x * SudokuGame.tileHeight) + (x / 3) + 3 + (x * 1), originY + (y * SudokuGame.tileHeight) + (y / 3) + 1 + (y * 1));
					}
				}
			}
	        
	        g.setClip(0,0,SudokuGame.screenWidth,SudokuGame.screenHeight);
	        
	        // Draw numbers
	        for (y = 0; y < 9; y++) {
	            for (x = 0; x < 9; x++) {
	            	if (values[x][y] > 0) {
                		int index = 0;
                    	// Sprite 2 for givens, 1 for conflicting entries, 0 for other player
                    	// entries; the digit picks frame value-1.
                    	if (fixed[x][y] > 0) {
                    		index = 2;
                    	} else if (marks[x][y] == 1) {
                    		hasConflict = true;
                    		index = 1;
                    	}
	            		
	                    // The digit under the cursor is skipped while the cursor is hidden.
	                    if (cursorHidden == true && x == cursorX && y == cursorY) {
	                    	
	                    } else {
	                		SudokuGame.numberSprites[index].setFrameIndex(values[x][y] - 1);
		                	SudokuGame.numberSprites[index].draw(
		    					g, 
		    					originX + (x * SudokuGame.tileHeight) + (x / 3) - 1 + (x * 1) + 0, 
		    					originY + (y * SudokuGame.tileHeight) + (y / 3) - 1 + (y * 1) + 0);
	                    }
	            	} else {
	            		drawCell(g, x, y, originX + (x * SudokuGame.tileHeight) + (x / 3) - 1 + (x * 1), originY + (y * SudokuGame.tileHeight) + (y / 3) - 1 + (y * 1));
	            	}
	            }
	        }
	        
	        if (cursorHidden == true) {
	        	
			}
	
	        // Draw input ring
	        if (!complete) {
	        	if (updateNeeded == true) {
		        	int cursorSpriteIndex = 1;
		            // The cursor uses animation 0 only in input mode 0 with a pending move;
		            // otherwise animation 1.
		            if (SudokuGame.inputMode == 0 && SudokuGame.pendingMove) {
		            	cursorSpriteIndex = 0;
		           	}   	         	
		            SudokuGame.animSprites[cursorSpriteIndex].draw(
							g, 
							originX + (cursorX * SudokuGame.tileHeight) + (cursorX / 3) - 1 + (cursorX * 1), 
							originY + (cursorY * SudokuGame.tileHeight) + (cursorY / 3) - 1 + (cursorY * 1));
	        	}
	        }
	    }
	    catch(Exception e)
	    {
	        // Drawing errors are printed and swallowed, so one bad frame does not stop the caller.
	        System.out.println("Error in Grid::draw(): " + e);
	    }
	}

	//--------------------------------------------------------------------------
	public boolean checkConflicts(boolean markMismatch) {
	    int x;
	    int y;
	    int n;
	    int m;
	    int count;
	    boolean arrivedAtPending = false;
	    int targetRow;
	    int targetColumn;
	    boolean hasPending = false;
	    int unfilled = 0;

	    // Once complete, the board is never rechecked, so marks and pending fields stay as they
	    // were.
	    if (this.complete) {
	        return false;
	    }
	    // Assumed complete until an empty cell or a conflict is found.
	    this.complete = true;

	    for (y = 0; y < 9; y ++) {
	        for (x = 0; x < 9; x ++) {
	        	this.marks[x][y] = 0;

	        	// Check for completion
	        	if (this.values[x][y] == 0) {
					this.complete = false;
					// Only empty cells clear completion; player entries and conflicts are checked
					// below.
					unfilled = 0;
	        	}
	        	
	        	// Check for number conflicts
	        	if (this.values[x][y] > 0 && this.fixed[x][y] == 0) {
	        		// Check all rows, columns and blocks
					count = 0;
					// The cell matches itself once in each of its two lines and its box, so an
					// entry with no duplicate counts exactly 3; one duplicate in the same row
					// makes it 4.
					for (n = 0; n < 9; n ++) {
					    if (this.values[x][n] == this.values[x][y]) {
					    	count ++;
					    }
					    if (this.values[n][y] == this.values[x][y]) {
					    	count ++;
					    }
					}
					targetColumn = x / 3;
					targetRow = y / 3;
					for (m = targetRow * 3; m < (targetRow * 3) + 3; m ++) {
					    for (n = targetColumn * 3; n < (targetColumn * 3) + 3; n ++) {
					    	if (this.values[n][m] == this.values[x][y]) {
					    		count ++;
					    	}
					    }
					}
					
					// Check for conflicts
					if (count > 3) {
						SudokuBoard.hasConflict = true;
						this.marks[x][y] = 1;
						this.complete = false;
						// A conflict on the cell just edited sends event 65567 in report mode;
						// hasPending suppresses the group-finished check below.
						if (this.pendingRow == x && this.pendingCol == y) {
						    if (markMismatch) {
						    	Strings.playMusic(65567, 1);
						        arrivedAtPending = true;
						    }
						    hasPending = true;
						}
		                if (!dirty) {
			                dirty = true;
			                System.out.println("popup... 66666 TID_GAME_NUMBER_CONFLICT");
		                }
					} else {
						// Each clean entry overwrites the flag, so after the loop it reflects only
						// the last non-fixed entry scanned.
						SudokuBoard.hasConflict = false;	
					}
	        	}
	        }
	    }
	    
	    // Candidates are rebuilt from the current values so the solver and the group check below
	    // see fresh masks.
	    this.updateCandidates();

	    if (hasPending == false && this.pendingRow >= 0) {
	        int colMask = this.columnMask(this.pendingRow, this.pendingCol);
	        int rowMask = this.rowMask(this.pendingRow, this.pendingCol);
	        int boxMask = this.boxMask(this.pendingRow, this.pendingCol);
	        // If the edited cell completed a line or box, i.e. one of its masks holds all nine
	        // digits, event 65568 is sent in report mode.
	        if (countBits(colMask) == 9 || countBits(rowMask) == 9 || countBits(boxMask) == 9) {
	            if (markMismatch) {
	            	Strings.playMusic(65568, 1);
	            	arrivedAtPending = true;
	            }
	        }
	    }
	   
	    // Check for completion
	    if (this.complete) {
	        if (markMismatch) {
	        	Strings.playMusic(65566, 1);
	            arrivedAtPending = true;
	        }
	    }
	    
	    // The pending cell is consumed so a later check does not report it again.
	    this.pendingCol = -1;
	    this.pendingRow = -1;	    

	    // When report mode sent none of the events above, event 65565 is sent instead.
	    if (!arrivedAtPending && markMismatch) {
	    	Strings.playMusic(65565, 1);
	    }
	    // In report mode (markMismatch true), this is true only if some event fired; otherwise the
	    // fallback event 65565 has already been sent. With markMismatch false it always returns
	    // true.
	    return arrivedAtPending || !markMismatch;
	}
	
	//--------------------------------------------------------------------------
	public boolean isSolved() {
		// A hidden cursor makes the board report unsolved whatever complete holds.
		if (cursorHidden) {
			return false;
		}
		return this.complete;
	}
	
	//--------------------------------------------------------------------------
	public void generate(int seed) {
		try
		{
		    int n, m, num=0, idx, tmpVal, numRand, t=0, loop;
		    byte newArray[][];
		    byte[] idxList;
		
		    // Seed -1 takes the clock, so each new board gets a different layout; any other seed
		    // repeats the same sequence of random choices.
		    if (seed == -1) {
		    	SudokuGame.random.setSeed(System.currentTimeMillis()); 
		    } else {
		    	SudokuGame.random.setSeed(seed);
		    }
	    		    	
		    // randomly scramble the numbers
		    idxList = new byte[9];
		    for (n = 0; n < 9; n ++) {
		        idxList[n] = (byte)(n + 1);
		    }
		    
		    numRand = 25;
		    // 25 random swaps turn the list 1..9 into a digit relabelling; an entry d is replaced
		    // by idxList[d-1].
		    for (n = 0; n < numRand; n ++) {
		        idx = SudokuGame.randomInt(9);
		        num = SudokuGame.randomInt(9);
		        if (idx != num) {
		            tmpVal = idxList[idx];
		            idxList[idx] = idxList[num];
		            idxList[num] = (byte)tmpVal;
		        }
		    }
		    
		    // Zeros stay zero, so only filled cells are relabelled.
		    for (n = 0; n < 9; n++) {
		       	for (m = 0; m < 9; m++) {
		            if (values[m][n] != 0) {
		                values[m][n] = idxList[values[m][n] - 1];
		            }
		        }
		    }
		    
		    // Do more scrambling
		    if (SudokuGame.randomInt(2) == 0) {	    
		        newArray = new byte[9][9];
		        // Reverses the order inside each band of three along the second index (0,1,2
		        // becomes 2,1,0); the next block does the same along the first index. Both keep
		        // every line and box valid.
		        idxList = new byte[]{2, 1, 0, 5, 4, 3, 8, 7, 6};
		        for (n = 0; n < 9; n++) {
			       	for (m = 0; m < 9; m++) {
		                newArray[m][n] = values[m][(int)idxList[n]];
		            }
		        }
		        values = newArray;
		    }
		    
		    if (SudokuGame.randomInt(2) == 0) { 	    
		        newArray = new byte[9][9];
		        idxList = new byte[]{2, 1, 0, 5, 4, 3, 8, 7, 6};	    
		        for (n = 0; n < 9; n++) {
			       	for (m = 0; m < 9; m++) {
		                newArray[m][n] = values[(int)idxList[m]][n];
		            }
		        }	    
		        values = newArray;
		    }
		        	        
		    if (SudokuGame.randomInt(2) == 0) {	    
		        newArray = new byte[9][9];
		        // Swaps the first and third band along the second index, and the next block along
		        // the first index.
		        idxList = new byte[]{6, 7, 8, 3, 4, 5, 0, 1, 2};
		        for (n = 0; n < 9; n++) {
			       	for (m = 0; m < 9; m++) {
		                newArray[m][n] = values[m][(int)idxList[n]];
		            }
		        }
		        values = newArray;
		    }
		    
		    if (SudokuGame.randomInt(2) == 0) {	        
		        newArray = new byte[9][9];
		        idxList = new byte[]{6, 7, 8, 3, 4, 5, 0, 1, 2};
		        for (n = 0; n < 9; n++) {
			       	for (m = 0; m < 9; m++) {
		                newArray[m][n] = values[(int)idxList[m]][n];
		            }
		        }	        
		        values = newArray;
		    }
		    
		    // Transpose the grid
		    loop = SudokuGame.randomInt(4);
		    for (n = 0; n < loop; n++) {
		        newArray = new byte[9][9];
		        for (num = 0; num < 9; num++) {
			       	for (t = 0; t < 9; t++) {
		                newArray[num][t] = values[t][num];
		            }
		        }
		        values = newArray;
		    }
		    
		    // Flip horizontally
		    if (SudokuGame.randomInt(2) == 0) {	        
		        // Mirroring along either index keeps rows, columns and boxes valid, as do all the
		        // moves above.
		        newArray = new byte[9][9];
		        for (n = 0; n < 9; n++) {
			       	for (m = 0; m < 9; m++) {
		                newArray[m][n] = values[8 - m][n];
		            }
		        }	        
		        values = newArray;
		    }
		    
		    // Flip vertically
		    if (SudokuGame.randomInt(2) == 0) {	        
		        newArray = new byte[9][9];
		        for (n = 0; n < 9; n++) {
			       	for (m = 0; m < 9; m++) {
		                newArray[m][n] = values[m][8 - n];
		            }
		        }
		        values = newArray;
		    }
		}
		catch (Exception e)
		{
		}
	}
	
	//--------------------------------------------------------------------------
	public void reset() {
	}
	
	//--------------------------------------------------------------------------
	public void printAnswer() {
        int n, m;
		// Solves in place without committing to fixed, with guessing allowed, so values holds the
		// full solution.
		this.solve(false, true);
		for (n = 0; n < 9; n ++) {
			for (m = 0; m < 9; m ++) {
				this.answer[m][n] = this.values[m][n];
		        System.out.print(" " + this.answer[m][n]);
				// Each printed line lists one y row; values is then restored to the givens from
				// fixed.
				this.values[m][n] = this.fixed[m][n];
			}
            System.out.println("");
		}
		// Solving set complete, which would block input, so it is cleared for play.
		this.complete = false;
	}
	
	//--------------------------------------------------------------------------
	public boolean loadPuzzle(int level) {
		// The resource holds, for each of five levels, one count byte followed by that many
		// 81-byte puzzles.
		DataInputStream ds = Strings.openResource(65575);
        boolean result = false;
		int puzzleDepth = 0;
		int n;
		byte tmpRecord[] = null;
        
		try {
	        // Levels before the requested one are skipped whole; a level of 5 or more never
	        // reaches a puzzle and returns false.
	        for (n = 0; !result && n < 5; n ++) {
	            byte recordCount = ds.readByte();
	            int sRecord = 9 * 9;
	            if (n < level) {
	                ds.skipBytes(recordCount * sRecord);
	            } else {
	            	// In chosen difficulty level
	                int targetRecord = SudokuGame.randomInt(recordCount);
	                while (puzzleDepth < targetRecord) {
	                	// Skip the puzzles before the chosen one
	                    puzzleDepth++;
	                    ds.skipBytes(sRecord);
	                }
	                // Now read in next puzzle in list
	                tmpRecord = new byte[sRecord];
	                ds.readFully(tmpRecord, 0, sRecord);
	                result = true;
	            }
	        }
	        ds.close();
		} catch (IOException e) {
		}
        if (result) {
			values = new byte[9][9];
			for (int y = 0; y < 9; y++) {
				for (int x = 0; x < 9; x++) {
			        // Records are stored row by row: byte y*9+x is cell (x,y).
			        values[x][y] = tmpRecord[(y * 9) + x];
				}
			}
        }		
        // False after a read error or when no puzzle was read, so the constructor falls back to a
        // built-in grid.
        return result;
	}
	
	//--------------------------------------------------------------------------
	public void drawCell(Graphics g, int tx, int ty, int cx, int cy) {}

	//--------------------------------------------------------------------------
	public boolean findMismatch(boolean storeMismatch) {
	    // Cells are scanned y by y; any empty cell means the board is not fully entered.
	    boolean entrySolved = true;
	    for (int t = 0; t < 9; t ++) {
	        for (int s = 0; s < 9; s ++) {
	            if (this.values[s][t] <= 0) {
	                entrySolved = false;
	                continue;
	            }
	            if (this.values[s][t] == SudokuBoard.this.answer[s][t]) {
	                continue;
	            }
	            // The first filled cell that differs from answer is overwritten with the answer
	            // digit, and also made fixed when storeMismatch is set; lastRow and lastCol get
	            // its x and y.
	            this.values[s][t] = SudokuBoard.this.answer[s][t];
	            if (storeMismatch) {
	                SudokuBoard.this.fixed[s][t] = this.values[s][t];
	            }
	            this.lastRow = s;
	            this.lastCol = t;
	            return true;
	        }
	    }
	    // With no wrong entries and no empty cells, the board is checked for completion and
	    // reported as handled; with empty cells, false tells the caller to run the solver.
	    if (entrySolved) {
		    this.checkConflicts(false);
	        return true;
	    }
	    return false;
    }
	
	//--------------------------------------------------------------------------
	public void clearWrongValues(boolean resetMode) {
	    int t;
	    for (t = 0; t < 9; t ++) {
	        for (int s = 0; s < 9; s ++) {
	            // Givens and empty cells are never marked; each player entry is marked 3 (correct)
	            // first.
	            if (this.values[s][t] <= 0 || this.fixed[s][t] > 0) {
	                continue;
	            }
	            this.marks[s][t] = 3;
	            if (this.values[s][t] == this.answer[s][t]) {
	                continue;
	            }
		        // In reset mode a wrong entry is emptied and keeps mark 3; otherwise it is marked
		        // 4.
		        if (resetMode) {
		            this.values[s][t] = 0;
		            continue;
		        }
	            this.marks[s][t] = 4;
	        }
	    }
	}
	
	//--------------------------------------------------------------------------
    public boolean solve(boolean resetMode, boolean targetMode) {
        // Loops until checkConflicts, run at the end of each step, sets complete; a step that
        // places nothing ends the loop.
        while (!this.isSolved()) {
            if (resetMode) {
		    	// In reset mode a wrong entry is corrected and committed first; the solver step
		    	// runs only when nothing was corrected.
		    	if (!this.findMismatch(resetMode)) {
		    		if (!this.step(resetMode, targetMode)) {
		    			return isSolved();
		    		}
		    	}
            } else if (!this.step(resetMode, targetMode)) {
	            return isSolved();
	        }
        }
        return isSolved();
    }

    //--------------------------------------------------------------------------
    public boolean step(boolean commitMode, boolean verbose) {
    	boolean result;
    	int n;
    	
	    // Candidates are rebuilt only here, so eliminations made by the rules below carry through
	    // the rest of this step and are then discarded.
	    this.updateCandidates();
	    this.lastRow = -1;
	    this.lastCol = -1;
	
	    // Rules run from simplest to costliest and stop at the first that places a digit.
	    result = this.applyNakedSingle(commitMode);
	    if (!result) {
	        result = this.applyHiddenSingle(commitMode);
	    }
	    if (!result) {
	        result = this.applyIntersectionRule(commitMode);
	    }
	    if (!result) {
	        result = this.eliminateByGroups(commitMode);
	    }
	    // Guessing is allowed only in verbose mode, for at most 10 calls; guessCell never recurses
	    // into guessing because it solves its copy with verbose off.
	    if (verbose) {
		    for (n = 0; !result && n < 10; n ++) {
		        result = this.guessCell(commitMode);
		    }
	    }
	    // Refreshes marks and complete so solve can tell when the board is finished.
	    this.checkConflicts(false);
	    return result;
    }

	//--------------------------------------------------------------------------
    public void hint() {
        // A wrong entry is located first; only when there is none does the solver find the next
        // placeable cell.
        if (!this.findMismatch(false)) {
            this.step(false, true);
        }
        // The hint shows where to play, not the digit: the cursor moves there and the cell is
        // emptied, unfixed and marked 5 so draw2 highlights it.
        if (this.lastRow >= 0) {
            SudokuBoard.cursorX = this.lastRow;
            SudokuBoard.cursorY = this.lastCol;
            this.fixed[this.lastRow][this.lastCol] = 0;
            this.values[this.lastRow][this.lastCol] = 0;
            this.marks[this.lastRow][this.lastCol] = 5;
            this.complete = false;
        }
    }

	//--------------------------------------------------------------------------
    public void updateCandidates() {
    	int n;
    	int m;
    	int excluded;
        for (n = 0; n < 9; n ++) {
            for (m = 0; m < 9; m ++) {
                this.candidates[m][n] = 0;
                // Filled cells keep mask 0 and are skipped by every rule.
                if (this.values[m][n] != 0) continue;
                
                excluded = this.columnMask(m, n);
                excluded |= this.rowMask(m, n);
                excluded |= this.boxMask(m, n);
                
                // Removes digits seen in either line or the box, keeping the low nine bits; e.g.
                // if only 1 and 3 are seen, excluded 0x005 gives 0x1FA.
                this.candidates[m][n] = ~excluded & 0x1FF;
            }
        }
    }

	//--------------------------------------------------------------------------
    public boolean applyNakedSingle(boolean commitMode) {
        int m;
        int n;
        int idx;
        for (n = 0; n < 9; n ++) {
            for (m = 0; m < 9; m ++) {
                // Scans y by y for the first empty cell with exactly one candidate.
                if (this.values[m][n] != 0 || SudokuBoard.countBits(this.candidates[m][n]) != 1) continue;
                for (idx = 0; idx < 9; idx ++) {
                    // Finds the single set bit; e.g. mask 0x010 is bit 4, so digit 5 is placed.
                    if ((this.candidates[m][n] & 1 << idx) == 0) continue;
                    this.values[m][n] = (byte)(idx + 1);
                    if (commitMode) {
                        this.fixed[m][n] = this.values[m][n];
                    }
                    this.lastRow = m;
                    this.lastCol = n;
                    return true;
                }
            }
        }
        return false;
    }

	//--------------------------------------------------------------------------
    public boolean applyHiddenSingle(boolean commitMode) {
        int previousCol;
        int previousRow;
        int blockCol;
        int blockRow;
        int m;
        int idx;
        boolean conflict;
        int n;
        for (previousRow = 0; previousRow < 9; previousRow ++) {
            for (previousCol = 0; previousCol < 9; previousCol ++) {
                if (this.values[previousCol][previousRow] != 0) continue;
                for (idx = 0; idx < 9; idx ++) {
                    if ((this.candidates[previousCol][previousRow] & 1 << idx) == 0) continue;
                    conflict = false;
                    // The first check looks along the same y at other x, the second along the same
                    // x at other y; the scan stops early once another cell allows the digit.
                    for (m = 0; m < 9 && !conflict; m ++) {
                        if (m != previousCol && this.values[m][previousRow] == 0 && (this.candidates[m][previousRow] & 1 << idx) != 0) {
                            conflict = true;
                        }
                        if (m == previousRow || this.values[previousCol][m] != 0 || (this.candidates[previousCol][m] & 1 << idx) == 0) continue;
                        conflict = true;
                    }
                    blockCol = previousCol / 3;
                    blockRow = previousRow / 3;
                    // The box is checked too, skipping the cell itself; the digit is placed only
                    // if no other empty cell in the y line, the x line or the box allows it.
                    for (m = blockRow * 3; m < blockRow * 3 + 3; m ++) {
                        for (n = blockCol * 3; n < blockCol * 3 + 3; n ++) { 
                            if (previousCol == n && previousRow == m || this.values[n][m] != 0 || (this.candidates[n][m] & 1 << idx) == 0) continue;
                            conflict = true;
                        }
                    }
                    if (!conflict) {
                        this.values[previousCol][previousRow] = (byte)(idx + 1);
                        if (commitMode) {
                            this.fixed[previousCol][previousRow] = this.values[previousCol][previousRow];
                        }
                        // lastRow receives the x index and lastCol the y index, as in the other
                        // rules.
                        this.lastRow = previousCol;
                        this.lastCol = previousRow;
                        return true;
                    }
                }
            }
        }
        return false;
    }

	//--------------------------------------------------------------------------
    public boolean applyIntersectionRule(boolean commitMode) {
        int blockColumn;
        int blockRow;
        int candidateBit;
        int symbolicColumn = -1;
        int symbolicRow = -1;
        boolean rowActive = true;
        boolean columnActive = true;
        int m;
        int n;
        for (blockColumn = 0; blockColumn < 3; blockColumn ++) {
            for (blockRow = 0; blockRow < 3; blockRow ++) {
                for (candidateBit = 0; candidateBit < 9; candidateBit ++) {
                    symbolicRow = -1;
                    symbolicColumn = -1;
                    rowActive = true;
                    columnActive = true;
                    // For one box and one digit, collects the empty cells allowing it and tracks
                    // whether they all share one second index (symbolicRow) and one first index
                    // (symbolicColumn).
                    for (n = blockColumn * 3; n < blockColumn * 3 + 3; n ++) {
                        for (m = blockRow * 3; m < blockRow * 3 + 3; m ++) {
                            if (this.values[m][n] != 0 || (this.candidates[m][n] & 1 << candidateBit) == 0) continue;
                            // A second distinct value turns tracking off for good; -1 means no
                            // cell seen yet.
                            if (rowActive) {
                                if (symbolicRow == -1) {
                                    symbolicRow = n;
                                } else if (symbolicRow != n) {
                                    rowActive = false;
                                }
                            }
                            if (!columnActive) continue;
                            if (symbolicColumn == -1) {
                                symbolicColumn = m;
                                continue;
                            }
                            if (symbolicColumn == m) continue;
                            columnActive = false;
                        }
                    }
                    // All cells in one line: the digit must go in this box, so it is removed from
                    // the rest of that line, outside the box's first-index range.
                    if (rowActive && symbolicRow >= 0) {
                        for (int k = 0; k < 9; k ++) {
                            if (k >= blockRow * 3 && k < blockRow * 3 + 3) continue;
                            // XOR with all ones inverts the bit, so this clears just that digit's
                            // bit.
                            this.candidates[k][symbolicRow] = (this.candidates[k][symbolicRow] & (1 << candidateBit ^ 0xFFFFFFFF));
                        }
                    }
                    if (!columnActive || symbolicColumn < 0) continue;
                    for (m = 0; m < 9; m ++) {
                        if (m >= blockColumn * 3 && m < blockColumn * 3 + 3) continue;
                        this.candidates[symbolicColumn][m] = (this.candidates[symbolicColumn][m] & (1 << candidateBit ^ 0xFFFFFFFF));
                    }
                }
            }
        }
        // The narrowed masks are then tried with the two single rules.
        return this.applyNakedSingle(commitMode) || this.applyHiddenSingle(commitMode);
    }

	//--------------------------------------------------------------------------
    public boolean eliminateByGroups(boolean commitMode) {
        int[] cSegmentList = new int[9];
        int n;
        int k;
        int m;
        int segMask;
        int idx;
        
        for (n = 0; n < 9; n++) {
        	// Columns
            this.loadColumnCandidates(n, cSegmentList);
            segMask = this.findSubsetValue(cSegmentList);
            if (segMask > 0) {
                for (idx = 0; idx < 9; idx++) {
                    // Cells holding exactly the subset mask keep it; every other cell loses those
                    // digits. E.g. two cells with mask 0x044 (digits 3 and 7) remove 3 and 7 from
                    // the rest of the line.
                    if (this.candidates[idx][n] == segMask) continue;
                    this.candidates[idx][n] = (this.candidates[idx][n] & (segMask ^ 0xFFFFFFFF));
                }
            }
        	// Rows
            this.loadRowCandidates(n, cSegmentList);
            segMask = this.findSubsetValue(cSegmentList);
            if (segMask <= 0) continue;
            for (idx = 0; idx < 9; idx++) {
                if (this.candidates[n][idx] == segMask) continue;
                this.candidates[n][idx] = (this.candidates[n][idx] & (segMask ^ 0xFFFFFFFF));
            }
        }
        // 3x3 Blocks
        for (n = 0; n < 3; n ++) {
            for (k = 0; k < 3; k ++) {
                this.loadBoxCandidates(n, k, cSegmentList);
                segMask = this.findSubsetValue(cSegmentList);
                if (segMask <= 0) continue;
                for (idx = k * 3; idx < k * 3 + 3; idx ++) {
                    for (m = n * 3; m < n * 3 + 3; m ++) {
                        if (this.candidates[m][idx] == segMask) continue;
                        this.candidates[m][idx] = (this.candidates[m][idx] & (segMask ^ 0xFFFFFFFF));
                    }
                }
            }
        }
        // As with the intersection rule, the narrowed masks feed the single rules.
        return this.applyNakedSingle(commitMode) || this.applyHiddenSingle(commitMode);
    }

	//--------------------------------------------------------------------------
    public int findSubsetValue(int[] segmentMasks) {
        int length;
        int ref;
        int k;
        // Shortest subsets are tried first, sizes 2 to 4; the first qualifying mask wins.
        for (length = 2; length <= 4; length ++) {
            for (ref = 0; ref < segmentMasks.length; ref ++) {
                if (SudokuBoard.countBits(segmentMasks[ref]) != length) continue;
                int n = 1;
                // Counts copies at or after ref, itself included; a mask with L bits found exactly
                // L times is returned, e.g. 0x044 appearing twice. -1 means none.
                for (k = ref + 1; k < segmentMasks.length; k ++) {
                    if (segmentMasks[k] != segmentMasks[ref]) continue;
                    n ++;
                }
                if (n != length) continue;
                return segmentMasks[ref];
            }
        }
        return -1;
    }

	//--------------------------------------------------------------------------
    public boolean guessCell(boolean commitMode) {
        int attempt;
        int x;
        int y;
        int i;
        // Only attempts on empty cells are counted
        attempt = 0;
        // Picks random cells; only empty ones use up the 20 attempts.
        while (attempt < 20) {
            x = SudokuGame.randomInt(9);
            y = SudokuGame.randomInt(9);
            if (this.values[x][y] != 0) continue;
            for (i = 0; i < 9; i ++) {
                if ((this.candidates[x][y] & 1 << i) == 0) continue;
                // Each candidate is tried on a copy, leaving this board untouched until a digit is
                // proven.
                SudokuBoard tempGrid = new SudokuBoard(this, game);
                tempGrid.values[x][y] = (byte)(i + 1);
                // The copy is solved without guessing; the digit is kept only if logic alone then
                // finishes the board.
                if (!tempGrid.solve(false, false)) continue;
                this.values[x][y] = (byte)(i + 1);
                if (commitMode) {
                    this.fixed[x][y] = this.values[x][y];
                }
                this.lastRow = x;
                this.lastCol = y;
                return true;
            }
            attempt ++;
        }
        return false;
    }

	//--------------------------------------------------------------------------
    int columnMask(int x, int y) {
        int flags;
        int n;
        flags = 0;
        // Collects the digits in every cell sharing this y (the x argument is not used); e.g. 2
        // and 5 give 0x012.
        for (n = 0; n < 9; n ++) {
            if (this.values[n][y] == 0) continue;
            flags |= 1 << this.values[n][y] - 1;
        }
        return flags;
    }

	//--------------------------------------------------------------------------
    void loadColumnCandidates(int column, int[] segmentMasks) {
        int n;
        for (n = 0; n < 9; n++) {
            // Reads masks along the given second index, with 0 for filled cells, as input for
            // findSubsetValue.
            if (this.values[n][column] != 0) {
                segmentMasks[n] = 0;
                continue;
            }
            segmentMasks[n] = this.candidates[n][column];
        }
    }

	//--------------------------------------------------------------------------
    int rowMask(int x, int y) {
        int mask;
        int n;
        mask = 0;
        // Collects the digits in every cell sharing this x (the y argument is not used).
        for (n = 0; n < 9; n ++) {
            if (this.values[x][n] == 0) continue;
            mask |= 1 << this.values[x][n] - 1;
        }
        return mask;
    }

	//--------------------------------------------------------------------------
    void loadRowCandidates(int row, int[] segmentMasks) {
        int n;
        for (n = 0; n < 9; n++) {
            // Reads masks along the given first index, with 0 for filled cells.
            if (this.values[row][n] != 0) {
                segmentMasks[n] = 0;
                continue;
            }
            segmentMasks[n] = this.candidates[row][n];
        }
    }

	//--------------------------------------------------------------------------
    int boxMask(int x, int y) {
        int m;
        int mCol;
        int mRow;
        int n;
        // Rounds both indices down to the top-left cell of their box; e.g. (5,7) becomes box
        // (1,2), scanning x 3..5 and y 6..8.
        mCol = x / 3;
        mRow = y / 3;
        int res = 0;
        for (n = mRow * 3; n < mRow * 3 + 3; n ++) {
            for (m = mCol * 3; m < mCol * 3 + 3; m ++) {
                if (this.values[m][n] == 0) continue;
                res |= 1 << this.values[m][n] - 1;
            }
        }
        return res;
    }

	//--------------------------------------------------------------------------
    void loadBoxCandidates(int blockColumn, int blockRow, int[] segmentMasks) {
        int rec = 0;
        // Fills nine slots in order, y outer and x inner, so the masks keep box position order.
        for (int n = blockRow * 3; n < blockRow * 3 + 3; n ++) {
            for (int m = blockColumn * 3; m < blockColumn * 3 + 3; m ++) {
                if (this.values[m][n] != 0) {
                    segmentMasks[rec ++] = 0;
                    continue;
                }
                segmentMasks[rec ++] = this.candidates[m][n];
            }
        }
    }

	//--------------------------------------------------------------------------
    public static int countBits(int value) {
        if (value == 0) {
            return 0;
        }
        int res = 0;
        // Each pass clears the lowest set bit, so the loop runs once per set bit; e.g. 0x2C goes
        // 0x28, 0x20, 0 and returns 3.
        while (value != 0) {
            value &= value - 1;
            ++res;
        }
        return res;
    }
}
