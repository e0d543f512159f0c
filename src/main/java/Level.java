/*
 * Sets up and runs a card layout on CardGame with thirteen piles: pile 0, pile 1 showing its top
 * three, piles 2-5 and piles 6-12. onFire() records a move of up to three cards from pile 0 onto
 * pile 1, or moves pile 1 back onto pile 0 once pile 0 is empty, then calls redo(). The input
 * handlers choose between dropping held cards, firing and picking up cards, and repaintBoard()
 * refreshes cursor limits and drop targets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Level extends CardGame
{
  private static final int[] STEP_SIZES;
  private static final int[] STEP_DELAYS;
  private int ammo;
  private int phase2;
  private boolean bonusReady;
  
  static {
    STEP_SIZES = new int[] { 1, 3, 7, 13 };
    STEP_DELAYS = new int[] { 10, 15, 15, 30 };
  }
  
  public Level() {
    super(0, Archive.lookup(138), 139, -1, 200, 100, 2, 4, Level.STEP_SIZES, Level.STEP_DELAYS, 13, 0, 2, 7, -1, 9362, 52428, 2, 4);
  }
  
  @Override
  public final void onSelect(final int undoButtonX, final int undoButtonY) {
    // Because bonusReady is set just above, pile 0 is always placed with 14 here.
    this.bonusReady = true;
    this.placeCard(0, 0, 0, 5, this.bonusReady ? 14 : 13, 0, 0);
    this.placeCard(1, 1, 0, 1, 13, 0, 0);
    for (int i = 0; i < 4; ++i) {
      this.placeCard(i + 2, 3 + i, 0, 4, 0, 0, 0);
    }
    // The sixth and seventh arguments grow with the column, so pile 6 gets 1 and 0 and pile 12
    // gets 7 and 6.
    for (int j = 0; j < 7; ++j) {
      this.placeCard(j + 6, j, 1, 2, 13, j + 1, j);
    }
    this.piles[1].setWindow(3);
    this.layoutPiles(new int[] { -1, 12 }, undoButtonX, undoButtonY, true, (boolean)(1 != 0));
  }
  
  @Override
  protected final void onNewGame() {
    this.phase2 = 0;
    // ammo caps how many cards one onFire() moves.
    this.ammo = 3;
    this.setCursorPile(6);
    this.fillDeck(this.piles[0], 1);
  }
  
  @Override
  protected final void onFire() {
    // Stays 1 when a move was recorded and becomes 0 otherwise, so redo() only runs after a
    // recording.
    int groupsProcessed = 1;
    final IntStack intStack = this.piles[0];
    final IntStack intStack2 = this.piles[1];
    final int size = intStack.size();
    final int size2 = intStack2.size();
    if (size > 0) {
      this.recordStart(100, 50);
      // With 2 cards in pile 0 two are moved; with 10 cards, three.
      this.recordRepeatedMoves(0, 1, MathUtil.min(this.ammo, size));
    }
    else if (this.bonusReady && size2 > 0) {
      this.recordStart(100, 16);
      this.recordRepeatedSteps(1, 0, size2, false);
    }
    else {
      groupsProcessed = 0;
    }
    if (groupsProcessed != 0) {
      // Sets pile 1's base index to its present size before redo() runs, so its fan positions
      // count from here.
      intStack2.markCurrent();
      this.redo();
    }
  }
  
  protected final void onMoveRequested(final int from, final int to) {
    if (this.tryMove(from, to, 1)) {
      this.updateCursorLimits(2, true, 6, 7);
    }
  }
  
  @Override
  protected final void onUndoRequested() {
    // Held cards are dropped first; only when nothing is held does the cursor pile decide between
    // firing and picking up.
    if (this.dragPile.size() > 0) {
      this.dropHeld();
    }
    else if (this.cursorPile == 0) {
      this.onFire();
    }
    else if (this.cursorPile >= 1) {
      this.pickUpCards();
    }
  }
  
  @Override
  protected final void onRestart() {
    // A successful drop ends the call; otherwise it falls back to the undo handling.
    if (this.dropOnAnyPile()) {
      return;
    }
    this.onUndoRequested();
  }
  
  @Override
  protected final void onKey(final int code) {
    if (code == 51) {
      if (this.options.cols == 1 && this.options.prevPhase == 8 && this.spareCounter < 4) {
        return;
      }
      // The argument pairs follow the groups placed in onSelect: 2, 4 for piles 2-5 and, below,
      // each of piles 6-12.
      this.tryDropOn(1, -1, 2, 4, (boolean)(1 != 0));
      for (int i = 6; i < 13; ++i) {
        this.tryDropOn(i, -1, 2, 4, (boolean)(1 != 0));
      }
      return;
    }
  }
  
  protected final void repaintBoard() {
    this.updateCursorLimits(2, (boolean)(0 != 0), 6, 7);
    // While rangeLocked, drop targets use 0 instead of phase2 and pile 0 is marked for redraw.
    if (this.rangeLocked) {
      this.updateDropTargets(0, 2, true, 6, 7, 2, 4);
      this.piles[0].changed = true;
    }
    else {
      this.updateDropTargets(2, this.phase2, true, 6, 7, 2, 4);
    }
    if (this.dragPile.size() > 0 && this.options.cols == 1 && this.options.prevPhase == 8) {
      // The low nibble of the bottom held card is compared with the top of each of piles 2-5.
      final int rank = this.dragPile.get(0) & 0xF;
      for (int i = 2; i < 6; ++i) {
        if ((this.piles[i].peek() & 0xF) == 0x1 && rank > 1 && this.spareCounter < 4) {
          this.piles[i].changed = true;
        }
      }
    }
  }
  
  protected final void onPileChanged(final int pile, final boolean flag) {
    if (pile >= 2 && pile < 6) {
      this.showMoveHint(pile, true, true, flag);
    }
  }
  
  protected final boolean checkAutoFinish(final boolean flag) {
    // An empty pile 1 with cards still in pile 0 triggers a fire automatically.
    if (this.piles[1].size() == 0 && this.piles[0].size() > 0) {
      this.onFire();
      return true;
    }
    return false;
  }
  
  protected final int countPlayable(final boolean autoPlay) {
    while (this.canAutoFinish() && autoPlay) {
      this.replayPending();
    }
    // Returns 5 once hasEnoughCards reports enough over piles 2-5, else 0.
    return this.hasEnoughCards(52, 2, 4) ? 5 : 0;
  }
  
  protected final boolean canAutoFinish() {
    return this.canDropRange(6, 7, 2, 4) || this.canDropRange(1, 1, 2, 4);
  }
  
  public void writeExtra(final DataOutputStream dataOutputStream) {
  }
  
  public void readExtra(final DataInputStream dataInputStream) {
  }
  
  @Override
  protected void updateCursorLimits(int max, final boolean flag, final int from, final int to) {
    super.updateCursorLimits(max, flag, from, to);
  }
  @Override
  protected void onGameReset() {
    this.repaintBoard();
  }
  @Override
  protected void onVisibility(final boolean visible) {
  }
}
