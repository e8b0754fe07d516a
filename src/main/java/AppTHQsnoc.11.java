import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable
{

    public static int tickCount;
    
    public static int bufferB;
    private static boolean isPaused;
    private static int[] channelSavedState = new int[]{0,3,0};
    public static DataInputStream dataStream;

   public static int levelIndex;
   
    private static byte [] bitmapData;
    private static byte [] mapData;
    
    private static int langCount;
    private static int langIndex;
    
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int barHeight;
    private static int adlerSeed;
    private static int adlerLow;
    private static int adlerHigh;
   public static  int depth;
   public static int height;
    private static int pulse;
    private static int chapter;
    private static int hintCount;
    public static int stateCounter;
    public static final byte[] lookupTable;
    public static final byte[] auxTable;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int stepCount;
    public static int score;
    public static int[] valueBuffer;
    public static byte difficulty3;
    public static boolean updatePending;
    public static final byte[] rankNames;
    public static final byte[] glyphOffset;
    public static final byte[] headerBytes;
    public static boolean firstTurn;
    public static byte boardCols;
    public static byte byteSlotC;
    public static byte cursorCol;
    public static byte queueKind;
    public static byte savedY;
    public static long[][] boardCosts;
    public static int levelNumber;
    public static int currentLevel;
    public static int gold;
    public static int facingIndex;
    public static int actionCount;
    /**
     * bestRow1, bestCol1, altX and altY are shared outputs. chooseMove, countStats and centerOn
     * each overwrite them, so read them right after the call that fills them.
     */
    public static int bestRow1;
    public static int bestCol1;
    public static int altX;
    public static int altY;
    public static int altLevel;
    public static int menuSlotC;
    public static int lastX;
    public static int lastY;
    public static int menuSlotF;
    public static int menuSelection;
    public static int animTick;
    public static long lastTimestamp;
    public static long savedCostB;
    public static int animSpeed;
    public static boolean boardChanged;
    public static int menuSlotJ;
    public static int menuSlotK;
    public static int cameraX;
    public static int cameraY;
    public static boolean soundOn3;
    public static boolean optionEnabled;
    public static boolean fastMode;
    public static final int[] intTable;
    public static int baseX;
    public static int baseY2;
    public static int highlightCol;
    public static boolean needsRedraw;
    public static int shiftX;
    public static int shiftY;
    public static int cursorBlink;
    public static int lastCamY;
    public static int lastMoveTime;
    
    /**
     * cameraY selects the move: 0 places a new piece, 2 moves one into an empty cell, 3 swaps two
     * pieces, 4 removes one, 5 flags the cell.
     */
    public final void updateTurn()
    {
        
        byte b1;
        int delay;
        switch(cameraY)
        {
            
            case 0: // '\0'
                
                prepareMove(true);
                if(isFirstMove())
                {
                    menuSlotF = randomBelow(4);
                    menuSelection = pickWeighted(false, menuSlotF);
                    animTick = 5;
                    facingIndex = 0;
                }
                selectCell(-1, -1, true);
                return;

            case 2: // '\002'
                if((b1 = cellType(byteSlotC, cursorCol)) == 15)
                {
                    markNeighbors(queueKind, savedY);
                    byte b2 = cellType(queueKind, savedY);
                    // Costs are saved before resetCell clears the cells, so undoMove can write
                    // them back.
                    lastTimestamp = boardCosts[byteSlotC][cursorCol];
                    savedCostB = boardCosts[queueKind][savedY];
                    resetCell(queueKind, savedY);
                    setCellFlags2(byteSlotC, cursorCol, -1, 1);
                    addEffectAt(b2, queueKind, savedY, byteSlotC, cursorCol);
                    return;
                }break;

            case 3: // '\003'
                if((b1 = cellType(byteSlotC, cursorCol)) != 15)
                {
                    markNeighbors(queueKind, savedY);
                    markNeighbors(byteSlotC, cursorCol);
                    byte b3 = cellType(queueKind, savedY);
                    byte b2 = cellType(byteSlotC, cursorCol);
                    lastTimestamp = boardCosts[byteSlotC][cursorCol];
                    savedCostB = boardCosts[queueKind][savedY];
                    resetCell(byteSlotC, cursorCol);
                    resetCell(queueKind, savedY);
                    addEffectAt(b3, queueKind, savedY, byteSlotC, cursorCol);
                    addEffectAt(b2, byteSlotC, cursorCol, queueKind, savedY);
                    
                    
                    return;
                }
                break;

            case 4: 
                markNeighbors(byteSlotC, cursorCol);
                byte b4 = cellType(byteSlotC, cursorCol);
                resetCell(byteSlotC, cursorCol);
                needsRedraw = true;

                int x = colToPixelX(byteSlotC);
                int y = rowToPixelY(cursorCol);

                // The effect lasts 7000 ms, or 5000 when x equals highlightCol. checkLeave uses
                // the same timing.
                delay = 7000;
                
                if(x == highlightCol)
                    delay -= 2000;
                Effects.add(87 + b4, x, y, 0, 0, currentTime(), delay);
                return;

            case 5: 
                setCellFlags2(byteSlotC, cursorCol, 1, -1);
                break;
            case 1: 
            default:
                break;
        
        }
        return;
        
    }
    
    /**
     * Duration starts at 3000 ms and drops by 999 for each of three cases: b6 is 1, b4 is 1, or b5
     * equals b7. All three leave 3 ms.
     */
    private static void addEffectAt(byte b1, byte b4, byte b5, byte b6, byte b7)
    {
        int x;
        int y;
        int i=3000;
        if(b6 == 1)
            i -= 999;
        if(b4 == 1)
            i -= 999;
        if(b5 == b7)
            i -= 999;
        x = b4;
        y = b5;
        Effects.add(94 + b1, x, y, b6, b7, currentTime(), i);
    }
    
    public static final int rowToPixelY(int i)
    {
        return rowY(i) + 18;
    }

     public static final int colToPixelX(int i)
     {
         return columnX(i) + 20;
     }
    
    public static final void undoMove()
    {
        if(cameraY == 0)
        {
            setCellBits(lastY, lastX, menuSlotC, menuSlotF, menuSelection, animTick, 0, 0, 0, 0, 0, 0);
        } else
        if(cameraY == 2)
        {
            boardCosts[byteSlotC][cursorCol] = lastTimestamp;
            boardCosts[queueKind][savedY] = savedCostB;
            boardCosts[byteSlotC][cursorCol] = savedCostB;
            resetCell(queueKind, savedY);
        } else
        if(cameraY == 3)
        {
            boardCosts[byteSlotC][cursorCol] = lastTimestamp;
            boardCosts[queueKind][savedY] = savedCostB;
            long l = boardCosts[byteSlotC][cursorCol];
            boardCosts[byteSlotC][cursorCol] = boardCosts[queueKind][savedY];
            boardCosts[queueKind][savedY] = l;
        }
        boardChanged = true;
    }

    /**
     * Each neighbour loses the bit pointing back at (i, j): right loses 4, left 1, upper 2, lower
     * 8. The cell itself loses all four.
     */
    private static final void markNeighbors(int i, int j)
    {
        markCell(i, j + 1, 4);
        markCell(i, j - 1, 1);
        markCell(i - 1, j, 2);
        markCell(i + 1, j, 8);
        markCell(i, j, 15);
    }

    /**
     * Off-board cells are ignored. Bits k are cleared from rank and mask; when either reaches 0,
     * its dependent field is set to 0 as well.
     */
    private static final void markCell(int i, int j, int k)
    {
        if(!inBounds2(i, j))
            return;
        int mask = cellMask(i, j) & ~k;
        int rank = cellRank(i, j) & ~k;
        setCellBits(i, j, -1, -1, -1, -1, rank == 0 ? 0 : -1, -1, -1, rank, mask, mask == 0 ? 0 : -1);
    }

    private static final void prepareMove(boolean flag)
    {
        int i = 5;
        // With i = 5 the first pick never excludes anything. The second excludes the first, so j
        // and k differ unless the fallback 4 is hit.
        int j = pickWeighted(true, i);
        int k = pickWeighted(true, j);
       
        chooseMove(j, k);
        int l = bestRow1;
        int i1 = bestCol1;
        
        if(altX != -1)
            j = altX;
        if(altY != -1)
            k = altY;
        if(altLevel != -1)
            i = altLevel;
        if(flag)
        {

            int delay = 5000;
            
            if (l==1)
                delay -= 1000;
           
            Effects.add(80 + rankNames[facingIndex], l, i1, 0, 0, currentTime(), delay);
            setCellFlags2(l, i1, -1, 1);
            needsRedraw = true;
        }
        // undoMove writes these saved values back for mode 0.
        menuSlotC = rankNames[facingIndex];
        lastY = l;
        lastX = i1;
        menuSlotF = j;
        menuSelection = k;
        animTick = i;
    }

    /**
     * Picks an empty cell for a new piece. The start column is 0, or the middle when facingIndex
     * is 2, plus a random shift when boardCols > 3. Five columns facing 2 give a start of 2..4.
     */
    public static final void chooseMove(int i, int j)
    {
        bestRow1 = -1;
        bestCol1 = -1;
        altX = -1;
        altY = -1;
        altLevel = -1;
        int k = facingIndex != 2 ? 0 : (boardCols - 1) >> 1;
        if(boardCols > 3)
            k += randomBelow(1 + boardCols - 3);
        int l = clamp(k, 0, boardCols - 1);
        int i1 = advanceChance((int) headerBytes[i], (int) glyphOffset[j]);
        // A draw below i1 moves the choice one column right.
        int j1 = randomBelow(100) >= i1 ? l : l + 1;
        j1 = clamp(j1, 0, boardCols - 1);
        int n;
        if((n = findPieceSlot(j1)) != -1)
        {
            bestRow1 = n;
            bestCol1 = j1;
            return;
        }
        // Falls back to the unshifted column before any full scan.
        if(j1 > l && (n = findPieceSlot(l)) != -1)
        {
            bestRow1 = n;
            bestCol1 = l;
            return;
        }
        int j2;
        // The scan runs right to left when facingIndex is 2, else left to right. If every column
        // is full, bestRow1 and bestCol1 stay -1.
        if(facingIndex == 2)
        {
            for(j2 = boardCols - 1; j2 >= 0; j2--)
                if((n = findPieceSlot(j2)) != -1)
                {
                    setTarget(i, j, n, j2);
                    return;
                }
            return;
        }
        
        for(j2 = 0; j2 < boardCols; j2++)
            if((n = findPieceSlot(j2)) != -1)
            {
                setTarget(i, j, n, j2);
                return;
            }

    }

    /**
     * The alternatives are the inputs minus one. They are kept only when both are non-negative and
     * differ.
     */
    private static void setTarget(int i, int j, int k, int l)
    {
        bestRow1 = k;
        bestCol1 = l;
        i--;
        j--;
        if(i >= 0 && j >= 0 && i != j)
        {
            altX = i;
            altY = j;
        }
    }

    /**
     * Tests each of the three rows once in a randomly rotated order. Returns the first empty row
     * (type 15), or -1 when the column is full.
     */
    public static final int findPieceSlot(int i)
    {
        int k = randomBelow(3);
        int j = 2;
        do
        {
            if(j < 0)
                break;
            int l;
            if((int) cellType((l = (k + j) % 3), i)== 15)
                return l;
            j--;
        } while(true);
        return -1;
    }

    /**
     * Walks cumulative weights of five entries and returns the first index whose sum exceeds a
     * draw below 100. Hitting index i returns the next index instead, with 4 wrapping to 0. With
     * weights 10,20,30,20,20 and a draw of 35, the sums are 10, 30, 60, giving 2.
     */
    public static final int pickWeighted(boolean flag, int i)
    {
        int j = randomBelow(100);
        int k = 0;
        for(int l = 0; l < 5; l++)
        {
            byte b1 = 0;
            if(flag)
                b1 = headerBytes[l];
            else
                b1 = glyphOffset[l]; 
            
            k += b1;
            if(j < k)
            {
            
                if(l == i)
                    return (l + 1) % 5;
                else
                    return l;
            }
        }

        // Reached only when the weights sum to no more than the draw. This path does not skip i.
        return 4;
    }

    public static boolean hasHints()
    {
        if(animSpeed > 0)
            return true;
        else
            return false;
    }
    
    public static void newGame()
    {
        updateAll(true);
        refreshCounts();
       
    }
    
    /**
     * Recomputes rank and power for every occupied cell, bottom row first, right to left. With
     * flag set, a cell with nonzero power may roll to 100, which marks it for checkLeave and
     * counts it in animSpeed.
     */
    private static void updateAll(boolean flag)
    {
        animSpeed = 0;
        int i = 2;
        do
        {

            if(i < 0)
                break;
            for(int j = boardCols - 1; j >= 0; j--)
            {
                
                byte b1 = cellType(i, j);
                if((int) b1 == 15)
                    continue;
                // Only cells whose owner is not 1 take rank from neighbours. Owner-1 cells always
                // end with power 0.
                int k = cellOwner(i, j) == 1 ? 1 : 0;
                int l = cellPower(i, j);
                boolean flag2 = true;
                int j1 = 0;
                if(k == 0)
                {
                    int i1 = cellLinkA(i, j);
                    int k1 = cellLinkB(i, j);
                    // A link of 4 means no link. Such a cell also needs an occupied neighbour
                    // before it counts as settled.
                    if(i1 == 4 || k1 == 4)
                        flag2 = hasAdjacentCell(i, j);
                    if(i1 != 4)
                        j1 += countNeighbors(i, j, i1, true);
                    if(k1 != 4)
                        j1 += countNeighbors(i, j, k1, true);
                    // flag2 stays true only when no neighbour matches a link. The rank is then
                    // cleared; otherwise spreadFlags rebuilds it.
                    if(flag2 &= j1 == 0)
                    {
                        setCellBits(i, j, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1);
                    } else
                    {
                        spreadFlags(i, j, i1, k1);
                    }
                }
                if(flag2)
                {
                    l = 0;
                } 
                else
                if(l == 0)
                {
                    l = 20;
                } 
                else
                if(flag)
                {
                    // The chance in percent is power plus 15 per matching neighbour.
                    int l1 = l + j1 * 15;
                    if(cameraY == 1)
                    {
                        int i2 = l1 >> 2;
                        // In mode 1 a quarter of the chance is kept and the rest shrinks by
                        // distance(score, 2000)/2000. For l1 = 60 and distance 1000: 15 + (45 -
                        // 22) = 38.
                        l1 = i2 + ((l1 - i2) - ((l1 - i2) * distance(score, 2000)) / 2000);
                    }
                    boolean flag1 = randomBelow(100) < l1;
                    if(flag1)
                    {
                        setCellBits(i, j, -1, -1, -1, -1, 100, -1, -1, -1, -1, -1);
                        animSpeed++;
                        // continue skips the write below, so the 100 stays.
                        continue;
                    }
                    // A failed roll adds 20 to the chance for the next pass.
                    l += 20;
                }
                setCellBits(i, j, -1, -1, -1, -1, l, -1, -1, -1, -1, -1);
            }

            i--;
        } while(true);
    }

    private static void refreshValues()
    {
        int i = 2;
        do
        {
            if(i < 0)
                break;
            for(int j = boardCols - 1; j >= 0; j--)
            {
                byte b1 = cellType(i, j);
                if((int) b1 == 15)
                    continue; 
                setCellBits(i, j, -1, -1, -1, -1, -1, -1, 
                        calcPrice(j, cellOwner(i, j) == 1), -1, -1, -1);
            }

            i--;
        } while(true);
        return;
    }
 
    private static void refreshCounts()
    {
      
        int i = 2;
        do
        {
            if(i < 0)
                break;
            for(int j = boardCols - 1; j >= 0; j--)
            {
                if((int) cellType(i, j) == 15)
                    continue;
                setCellBits(i, j, -1, -1, -1, -1, -1, getCellWeight(i, j) + 1, -1, -1, -1, -1);
            }

            i--;
        } while(true);
        return;
    }

    /**
     * Direction bits: 1 is column j+1, 2 is row i+1, 4 is column j-1, 8 is row i-1.
     */
    private static final void spreadFlags(int i, int j, int k, int l)
    {
        int i1 = 0;
        if(k != 4)
            i1 |= collectFlags(i, j, k, 0);
        if(l != 4)
            i1 |= collectFlags(i, j, l, i1);
        setCellBits(i, j, -1, -1, -1, -1, -1, -1, -1, i1, cellMask(i, j) & ~i1, -1);
        // These writes need no bounds check, because a bit is only set when neighborMatch found
        // that neighbour on the board.
        if((i1 & 1) != 0)
            setCellBits(i, j + 1, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(i, j + 1) & ~4, -1);
        if((i1 & 2) != 0)
            setCellBits(i + 1, j, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(i + 1, j) & ~8, -1);
        if((i1 & 4) != 0)
            setCellBits(i, j - 1, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(i, j - 1) & ~1, -1);
        if((i1 & 8) != 0)
            setCellBits(i - 1, j, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(i - 1, j) & ~2, -1);
    }

    private static int collectFlags(int i, int j, int k, int l)
    {
        if(neighborMatch(i + 1, j, k, true) > 0)
            l |= 2;
        if(neighborMatch(i - 1, j, k, true) > 0)
            l |= 8;
        if(neighborMatch(i, j + 1, k, true) > 0)
            l |= 1;
        if(neighborMatch(i, j - 1, k, true) > 0)
            l |= 4;
        return l;
    }

    /**
     * Removes at most one power-100 cell per call, with a leave effect. It returns while the game
     * is over, while effects 87..93 play, or within 1000 ms of the last effect. Once none are
     * left, it recomputes and sets timer 59.
     */
    public final void checkLeave()
    {
        int i = currentTime();
        boolean flag = isGameOver();
        if(flag)
            return;
        int j;
        if((j = Effects.countActive(i, 87, 93)) > 0) // leave effects
            return;
       
        if(i - Effects.lastAddTime < 1000)
            return;
        
        for(int k = 2; k >= 0; k--)
            for(int i1 = boardCols - 1; i1 >= 0; i1--)
            {
                byte b1;
                int j1;
                if((int) (b1 = cellType(k, i1)) == 15)
                    continue;
               
                if((j1 = cellPower(k, i1)) == 100)
                {

                    int k1 = colToPixelX(k);
                    int l1 = rowToPixelY(i1);
                    int x=7000;
                    
                    if(k1 == highlightCol)
                        x -= 2000;

                    Effects.add(87 + b1, k1, l1, 0, 0, i,x);
                    
                    System.out.println("add leave effect");
                   
                    
                    markNeighbors(k, i1);
                    resetCell((byte)k, (byte)i1);
                    byte b2 = (byte)k;
                    byte b3 = (byte)i1;
                    selectCell(b2, b3, false);
                    needsRedraw = true;
                    return;
                }
            }

        // With flag false, nonzero powers are written back unchanged, so no new cell rolls to 100.
        updateAll(false);
        markAll(false);
        setTimer(59);
       
    }

    public static void updateValues()
    {
        refreshValues();
    }

    public static void disableFast()
    {
        fastMode = false;
    }

    public static void enableFast()
    {
        fastMode = true;
        resetCounters();
    }

    public static boolean isFast()
    {
        return fastMode;
    }

    public static void checkTimeout()
    {
        // Limit is 800 ticks in fast mode, 2500 otherwise.
        if(getElapsedTicks() > (fastMode ? 800 : 2500))
            setTimer(59);
    }

    public final void tickTimeout()
    {
        checkTimeout();
    }

    public final void processCombo()
    {
        int i = currentTime();
        boolean flag = isGameOver();
       
        if(flag)
            return;
        
        int j;
        if((j = Effects.countActive(i, 70, 70)) > 0)
            return;
        int k = 0;
       
        
        int l = -1;
        for(int i1 = 0; i1 < boardCols; i1++)
        {
            // Once a column has paid, the loop returns on reaching the next column, so each call
            // pays at most one column.
            if(l != -1 && i1 != l)
                return;
            for(int j1 = 0; j1 < 3; j1++)
            {
                byte b1;
                if((int) (b1 = cellType(j1, i1)) == 15)
                    continue;
                int k1;
                // Only values 1..0x7ffe are payable. A paid cell holds value+0x7fff, which this
                // test skips until resetOverflow subtracts it.
                if((k1 = cellValue(j1, i1)) <= 0 || k1 >= 0x7fff)
                    continue;
                l = i1;
                // If the cursor is elsewhere, it moves to the paying column first. The payout
                // happens on a later call.
                if(cursorCol != i1)
                {
                    selectCell((byte)j1, (byte)i1, false);
                    return;
                }
                int l1 = k1;
                if(cameraY == 1 && isReadyToAdvance())
                    l1 += (l1 << 1) / 10;
                
                int y = colToPixelX(j1);
                int z = rowToPixelY(i1);
                
                Effects.add(70, y, z, 32, l1, i + k, fastMode ? 400: 1200);
                // values offset by 0x7fff are already paid out; resetOverflow removes the offset
                setCellBits(j1, i1, -1, -1, -1, -1, -1, -1, k1 += 0x7fff, -1, -1, -1);
                addGold(gold + l1);
                actionCount += l1;
                k++;
            }

        }

        if(k > 0)
            return;
        // If nothing was paid, this waits 1000 ms after the last added effect, or not at all in
        // fast mode, before setting timer 59.
        if(i - Effects.lastAddTime < (fastMode ? 0 : 1000))
        {
            return;
        } else
        {
            needsRedraw = false;
            setTimer(59);
            return;
        }
    }

    /**
     * Returns false once resetOverflow has run. countStats overwrites bestRow1 with the count of
     * occupied cells at power 0.
     */
    public static boolean isSelectedActive()
    {
        if(soundOn3)
            return false;
        int i = countPieces();
       
        countStats();
        if(i > 0 && i == bestRow1)
            return true;
        else
            return false;
    }

    /**
     * Strips the paid-out offset so cells can pay again.
     */
    public static void resetOverflow()
    {
        for(int i = 0; i < boardCols; i++)
        {
            for(int j = 0; j < 3; j++)
            {
                byte b1;
                if((int) (b1 = cellType(j, i)) == 15)
                    continue;
                int k;
                if((k = cellValue(j, i)) > 0x7fff)
                    setCellBits(j, i, -1, -1, -1, -1, -1, -1, k -= 0x7fff, -1, -1, -1);
            }

        }

        soundOn3 = true;
    }

    /**
     * Price is 10 + 10*(i+1), plus a quarter of that for owner 1. Column 2 gives 40, or 50 for
     * owner 1.
     */
    private static int calcPrice(int i, boolean flag)
    {
        int k = 10 * (i + 1);
        int j = 10 + k + (flag ? (10 + k) >> 2 : 0);
        return j;
    }

    /**
     * Counts occupied cells with power 0, power above 0, a nonzero mask, and either mask or power
     * set.
     */
    public static final void countStats()
    {
        int i=0,j=0,k=0,l=0;
        
        for(int i1 = 2; i1 >= 0; i1--)
        {
            for(int j1 = boardCols - 1; j1 >= 0; j1--)
            {
                byte b1 = cellType(i1, j1);
                if((int) b1 == 15)
                    continue;
                boolean flag6 = cellPower(i1, j1) > 0;
                if(flag6)
                    j++;
                else
                    i++;
                boolean flag4 = cellMask(i1, j1) != 0;
                if(flag4)
                    k++;
                if(flag4 || flag6)
                    l++;
            }

        }
        bestRow1 = i;
        bestCol1 = j;
        altX = k;
        altY = l;
        cameraX = j;
    }

    public static final int countNeighbors(int i, int j, int k, boolean flag)
    {
        return neighborMatch(i + 1, j, k, flag) + neighborMatch(i - 1, j, k, flag) + neighborMatch(i, j + 1, k, flag) + neighborMatch(i, j - 1, k, flag);
    }

    public static final boolean hasAdjacentCell(int i, int j)
    {
        if(isFilled(i + 1, j) || isFilled(i - 1, j) || isFilled(i, j + 1) || isFilled(i, j - 1))
            return true;
        else
            return false;
    }

    /**
     * Off-board cells count as empty.
     */
    public static final boolean isFilled(int i, int j)
    {
       
        if(i < 0 || i >= 3)
            return false;
        
        if(j < 0 || j >= boardCols)
            return false;
        if(cellType(i, j) != 15)
            return true;
        else
            return false;
    }

    public static final int neighborMatch(int i, int j, int k, boolean flag)
    {
        if(!inBounds2(i, j))
            return 0;
        
        byte b1;
        if((int)(b1 = cellType(i, j)) == 15)
            return 0;
        // flag true compares the colour; flag false compares either link.
        if((flag && getCellColor(i, j) == k) || (!flag && (cellLinkA(i, j) == k || cellLinkB(i, j) == k)))
            return 1;
        else
            return 0;
    }

    public static final boolean inBounds2(int i, int j)
    {
        if(i < 0 || i >= 3 || j < 0 || j >= boardCols)
            return false;
        else
            return true;
    }

    
    public final boolean canSelect()
    {
        if(!isAtOrigin() && cellType(byteSlotC, cursorCol) != 15)
            return true;
        else
            return false;
    }
    
    public static boolean isAtTarget()
    {
        if(levelNumber == currentLevel)
            return true;
        else
            return false;
    }
    
    public static boolean isBoardUnchanged()
    {
        if(!boardChanged)
            return true;
        else
            return false;
    }


    public static boolean isFirstMove()
    {
        if(!firstTurn && levelNumber == 0)
            return true;
        else
            return false;
    }



    /**
     * True for modes 2 and 3, and for mode 0 except on the first move.
     */
    public final boolean canUndo()
    {
        if((cameraY != 0 || isFirstMove()) && cameraY != 2 && cameraY != 3)
            return false;
        else
            return true;
    }

    /**
     * boardCols - 1 clamped to 1..3: two columns give 1, four or more give 3.
     */
    public static final int wrapIndex(int boardCols)
    {
        return (clamp(boardCols - 3 + 2, 1, 3));
    }

    /**
     * Only ever raises difficulty3.
     */
    public static void updateMaxLevel()
    {
        int i = wrapIndex((int) boardCols);
        if(i >  difficulty3)
            difficulty3 = (byte)clamp(i, 1, 3);
    }
    
    /**
     * With flag false, occupied cells get 1 and empty ones 0. With flag true, every cell gets 0.
     */
    public static final void markAll(boolean flag)
    {
        
        for(int i = boardCols - 1; i >= 0; i--)
           for(int j = 2; j >= 0; j--)
                setCellFlags2(j, i, -1, !flag && cellType(j, i) != 15 ? 1 : 0);

    }

    /**
     * Eases shiftX/shiftY toward the centerOn target. The duration is 100 ms in fast mode, else
     * 300 after selectCell or 200 from the key press.
     */
    public static final void updateView(boolean flag)
    {
        centerOn(byteSlotC, cursorCol);
        int i = bestRow1;
        int j = bestCol1;
        if(cursorBlink != i || lastCamY != j)
        {
            cursorBlink = i;
            lastCamY = j;
        }
        
        if(cursorBlink != shiftX || lastCamY != shiftY)
        {
            int k = fastMode ? 100 : flag ? 300 : 200;
            // Elapsed time is clamped to the duration so the easing stops at the target.
            int l = clamp(currentTime() - (flag ? lastMoveTime : getKeyDownTime()), 0, k);
            
            shiftX = Effects.interpolate(shiftX, cursorBlink, l, k);
            shiftY = Effects.interpolate(shiftY, lastCamY, l, k);
        }
    }

    public static final void selectCell(int i, int j, boolean flag)
    {
        byteSlotC = (byte)i;
        cursorCol = (byte)j;
        lastMoveTime = currentTime();
        // flag snaps the view to the target with no easing.
        if(flag)
        {
            centerOn(i, j);
            shiftX = bestRow1;
            shiftY = bestCol1;
            cursorBlink = bestRow1;
            lastCamY = bestCol1;
        }
    }

    /**
     * The result goes into bestRow1/bestCol1. The +20 and +18 offsets match colToPixelX and
     * rowToPixelY.
     */
    public static final void centerOn(int i, int j)
    {
        int k;
        int l;
        if(isAtOrigin())
        {
            k = baseX + 25;
            l = baseY2 - 38;
        } else
        {
            k = columnX(i) + 20 - menuSlotJ;
            l = rowY(j) + 18 + menuSlotK;
        }
        bestRow1 = k;
        bestCol1 = l;
    }

}
