/**
 * Holds a screen reference with a kind, animation index, hit frame, action, slot and group; the
 * constructor overwrites the -1 defaults of slot and group.
 */
public class Body {
   GameScreen screen;
   int kind;
   int animIndex;
   int hitFrame;
   Action action;
   int slot = -1;
   int group = -1;

   Body(GameScreen screen, int kind, int animIndex, int hitFrame, Action action, int slot, int group) {
      this.screen = screen;
      this.kind = kind;
      this.animIndex = animIndex;
      this.hitFrame = hitFrame;
      this.action = action;
      this.slot = slot;
      this.group = group;
   }
}
