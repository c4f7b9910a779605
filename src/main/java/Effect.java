/*
 * Moves and draws one small particle whose kind picks both its motion and its look: a falling,
 * slanted white line, a swaying white rounded square, or a yellow one-pixel bar sliding left.
 * update advances one step and returns true once the particle has left the view, and draw renders
 * it with the same scroll offsets sx and sy. KIND_DROP has no branch in either switch, so update
 * returns false and draw draws nothing for it.
 */
import javax.microedition.lcdui.Graphics;

public class Effect {
   GameCanvas owner;
   int originX;
   int originY;
   int x;
   int y;
   int speed;
   int size;
   int kind;
   int phase;
   int direction;
   int amplitude;
   static final int KIND_LINE = 0;
   static final int KIND_ROUND = 1;
   static final int KIND_BAR = 2;
   static final int KIND_DROP = 3;

   public Effect(GameCanvas canvas, int kind) {
      this.size = 0;
      this.phase = 0;
      this.direction = 1;
      this.amplitude = 3;
      this.owner = canvas;
      this.kind = kind;
   }

   /**
    * Only the line and round kinds read sx and sy; the bar kind moves in screen space.
    */
   boolean update(int sx, int sy) {
      boolean result = false;
      switch(this.kind) {
      case KIND_LINE:
         result = this.moveDrop(sx, sy);
         break;
      case KIND_ROUND:
         result = this.moveWave(sx, sy);
         break;
      case KIND_BAR:
         result = this.moveLeft();
      }

      return result;
   }

   void draw(Graphics g, int sx, int sy) {
      switch(this.kind) {
      case KIND_LINE:
         this.drawLine(g, sx, sy);
         break;
      case KIND_ROUND:
         this.drawRound(g, sx, sy);
         break;
      case KIND_BAR:
         this.drawBar(g);
      }

   }

   void drawBar(Graphics g) {
      int orgColor = g.getColor();
      g.setColor(255, 255, 0);
      g.fillRect(this.x, this.y, this.size, 1);
      g.setColor(orgColor);
   }

   void drawRound(Graphics g, int sx, int sy) {
      int orgColor = g.getColor();
      g.setColor(255, 255, 255);
      // Shifted by how far the scroll has moved from originX/originY, so the square stays put in
      // the world while the view moves.
      g.fillRoundRect(this.x - (sx - this.originX), this.y - (sy - this.originY), this.size, this.size, 5, 5);
      g.setColor(orgColor);
   }

   void drawLine(Graphics g, int sx, int sy) {
      int orgColor = g.getColor();
      g.setColor(255, 255, 255);
      g.drawLine(this.x, this.y, this.x - this.size / 4, this.y + this.size);
      g.setColor(orgColor);
   }

   boolean moveLeft() {
      this.x -= this.speed;
      // Done once the whole bar, size pixels wide, is past the left edge.
      return this.x < -1 * this.size;
   }

   boolean moveWave(int sx, int sy) {
      // sway horizontally while falling
      this.x += this.phase;
      // With amplitude 3 the phase runs 0, 2, 4, 2, 0, -2, -4, -2 and so on, flipping direction at
      // 4 and -4, so x drifts back and forth.
      this.phase += 2 * this.direction;
      if (this.phase >= this.amplitude) {
         this.direction = -1;
      } else if (this.phase <= -1 * this.amplitude) {
         this.direction = 1;
      }

      this.y += this.speed;
      return this.y - (sy - this.originY) > this.owner.getHeight();
   }

   boolean isDone(int y) {
      return y == -1;
   }

   boolean moveDrop(int sx, int sy) {
      this.x -= this.speed / 2;
      this.y += this.speed;
      // Needs both conditions: a line still on screen horizontally keeps falling even below the
      // bottom.
      return this.x < 0 && this.y > this.owner.getHeight();
   }
}
