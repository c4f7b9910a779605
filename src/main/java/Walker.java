import java.util.Vector;

/**
 * Movement and animation state for one map character, driven by a numeric state code held in
 * state, with the state to return to kept in savedState.
 */
public class Walker extends ScriptRecord {
   Vector queued = new Vector();
   int targetX;
   int targetY;
   int speed;
   boolean pushing = false;
   /**
    * Negative means no overlay animation is loaded; setOverlay loads animations only for 0 through
    * 8.
    */
   int overlayIndex = -1;
   int overlayTicks = 0;
   int pauseTicks = 0;
   int period = 0;
   int patrolTicks;
   int spare;
   Vector path;
   static final int FRAME_DOWN = 0;
   static final int FRAME_UP = 1;
   static final int FRAME_LEFT = 3;
   static final int FRAME_RIGHT = 4;
   static final int FRAME_TURN = 5;
   static final int FRAME_STAND = 7;

   /**
    * Enters state 11, which cycles the walk frames every fifth animation tick, after saving the
    * current state for later return.
    */
   static void setIdleAction(Walker w) {
      w.savedState = w.state;
      w.state = 11;
   }

   /**
    * Puts every record into state 200, where leaveTicks counts up and finishLeave runs once it passes
    * 10. Every element must be a Walker or the cast throws.
    */
   static void leaveAll(ScriptRecord[] w, ScriptAction s) {
      for (int i = 0; i < w.length; ++i) {
         Walker m = (Walker)w[i];
         m.leaveTicks = 0;
         m.savedState = m.state;
         m.state = 200;
         if (s != null) {
            m.command = s;
         }

         m = null;
      }

   }

   /**
    * Enters state 10; actionTicks restarts at -1 and counts up on even ticks until it passes the
    * duration of animation 0, then endAction runs.
    */
   static void setAction(Walker w, ScriptAction s) {
      w.actionTicks = -1;
      w.savedState = w.state;
      w.state = 10;
      if (s != null) {
         w.command = s;
      }

   }

   static void setOverlay(Walker w, int i) {
      w.overlayIndex = i;
      w.overlayTicks = 0;
      if (i >= 0 && i <= 8) {
         GameScreen.loadAnimation(i);
      }

   }

   /**
    * The speed of 2 set first is replaced at once by the speed argument.
    */
   public Walker(GameScreen screen, int x, int y, int initialState, int speed, int scriptId, int spriteId, int id) {
      super(screen, x, y, scriptId, spriteId, null, id);
      this.speed = 2;
      this.path = null;
      this.spare = 0;
      this.speed = speed;
      this.state = initialState;
      this.facing = 0;
      this.pushing = false;
   }

   /**
    * facing: -1 left, 0 up, 1 right, 2 down. Left and right share one frame set.
    * Any other value leaves the sequence unchanged.
    */
   static void setFacingFrame(Walker w) {
      switch(w.facing) {
      case -1:
      case 1:
         w.setSequence(7, w.engine.getSprite(w));
         break;
      case 0:
         w.setSequence(4, w.engine.getSprite(w));
         break;
      case 2:
         w.setSequence(5, w.engine.getSprite(w));
      }

   }

   static void setWalkFrame(Walker w) {
      switch(w.facing) {
      case -1:
      case 1:
         w.setSequence(3, w.engine.getSprite(w));
         break;
      case 0:
         w.setSequence(0, w.engine.getSprite(w));
         break;
      case 2:
         w.setSequence(1, w.engine.getSprite(w));
      }

   }

   /**
    * Picks the frame within the current sequence from the global tick, so it changes every 4
    * ticks. A sequence past the sequence count resets to 0.
    */
   static void advanceFrame(Walker w) {
      if (w.sequence < w.engine.getSprite(w).frames.length) {
         w.frame = GameScreen.animTick / 4 % w.engine.getSprite(w).frames[w.sequence].length;
      } else {
         w.sequence = 0;
         w.frame = 0;
      }

   }

   /**
    * Restores the saved state and moves the walker to -1,-1. When a command is held it is released
    * and the engine queue advances, so the next scripted action can run.
    */
   static void finishLeave(Walker w) {
      w.state = w.savedState;
      w.leaveTicks = 0;
      w.x = -1;
      w.y = -1;
      if (w.command != null) {
         w.engine.finishCommand(w.command);
         w.command = null;
         w.engine.advanceQueue();
      }

   }

   /**
    * A saved state of 10 becomes 0, so a finished timed action does not restart itself.
    */
   static void endAction(Walker w) {
      w.state = w.savedState;
      if (w.state == 10) {
         w.state = 0;
      }

      if (w.engine.pendingAnim != null) {
         Animation.release(w.engine.pendingAnim);
      }

      w.engine.pendingAnim = null;
      if (w.command != null) {
         w.command.active = false;
         w.engine.finishCommand(w.command);
         w.command = null;
         w.engine.advanceQueue();
      }

   }

   static void tick(Walker w) {
      advanceFrame(w);
      if (w.overlayIndex >= 0) {
         ++w.overlayTicks;
         // overlayTicks only wraps back to 4 after passing 1000, so it stays above 3 and never
         // overflows.
         if (w.overlayTicks > 3 && w.overlayTicks > 1000) {
            w.overlayTicks = 4;
         }
      }

      // state holds the current state code
      switch(w.state) {
      // State 1 is skipped while gameState is 3 or 12. period must be nonzero or the division
      // throws. The walker holds still for one period, then turns and steps for one period.
      case 1:
         if (GameScreen.gameState != 3 && GameScreen.gameState != 12) {
            ++w.patrolTicks;
            if (w.patrolTicks == 1000) {
               w.patrolTicks = 0;
            }

            if (w.patrolTicks / w.period % 2 == 0) {
               setWalkFrame(w);
            } else {
               // The turn comes once per period, on multiples of period, and flips between the
               // opposite directions left/right or up/down.
               if (w.patrolTicks % w.period == 0) {
                  if (w.facing == -1) {
                     w.facing = 1;
                  } else if (w.facing == 1) {
                     w.facing = -1;
                  } else if (w.facing == 0) {
                     w.facing = 2;
                  } else if (w.facing == 2) {
                     w.facing = 0;
                  }
               }

               setFacingFrame(w);
               if (!tryStep(w, 1)) {
                  ;
               }
               break;
            }
            break;
         }
         break;
      case 2:
      case 3:
         stepTowardTarget(w);
         break;
      case 4:
         countPause(w);
         break;
      case 10:
         // actionTicks advances only on even ticks, so the duration is counted in pairs of ticks.
         if (GameScreen.animTick % 2 == 0) {
            w.actionTicks++;
            if (w.actionTicks > Animation.getDuration(w.engine.getAnimation(), 0)) {
               endAction(w);
            }
         }
         break;
      case 11:
         if (GameScreen.animTick % 5 == 0) {
            switch(w.facing) {
            case -1:
               w.facing = 0;
               setWalkFrame(w);
               break;
            case 0:
               w.facing = 1;
               setWalkFrame(w);
               break;
            case 1:
               w.facing = 2;
               setWalkFrame(w);
               break;
            case 2:
               w.facing = -1;
               setWalkFrame(w);
            }
         }
         break;
      case 200:
         if (GameScreen.animTick % 2 == 0) {
            w.leaveTicks++;
            if (w.leaveTicks > 10) {
               finishLeave(w);
            }
         }
      }

   }

   static void setTarget(Walker w, int x, int y) {
      w.targetX = x;
      w.targetY = y;
   }

   /**
    * Stored in reverse order, so stepTowardTarget, which always takes element 0, follows the moves
    * from last to first. A null move leaves any existing path as it was.
    */
   public static void setPath(Walker w, int[][] move) {
      if (move != null) {
         if (w.path == null) {
            w.path = new Vector();
         } else {
            w.path.removeAllElements();
         }

         // each waypoint is stored as "x&y" in tile units, last one first
         for (int i = move.length - 1; i >= 0; --i) {
            w.path.addElement(String.valueOf((new StringBuffer(String.valueOf(move[i][0]))).append("&").append(move[i][1])));
         }
      }

   }

   /**
    * A repeated pause keeps the first saved state rather than saving 4 over it.
    */
   static void startPause(Walker w, int duration, ScriptAction s) {
      if (w.state != 4) {
         w.savedState = w.state;
      }

      w.pauseTicks = duration;
      w.state = 4;
      if (s != null) {
         w.command = s;
      }

   }

   static void moveTo(Walker w, int x, int y) {
      // Moving again while already moving keeps the earlier saved state, so the walker later
      // returns to what it was doing before.
      if (w.state != 3 && w.state != 2) {
         w.savedState = w.state;
      }

      setTarget(w, x, y);
      w.speed = 2;
      w.state = 2;
   }

   /**
    * Unlike moveTo, this holds the command, which is released on arrival so the action queue
    * advances. pushing moves the engine view with each step.
    */
   static void startWalk(Walker w, int x, int y, ScriptAction s, boolean pushing) {
      if (w.state != 3 && w.state != 2) {
         w.savedState = w.state;
      }

      w.pushing = pushing;
      setTarget(w, x, y);
      w.state = 3;
      w.speed = 4;
      w.command = s;
   }

   static void countPause(Walker w) {
      if (w.pauseTicks > 0) {
         w.pauseTicks--;
      } else {
         w.state = w.savedState;
         if (w.command != null) {
            w.engine.finishCommand(w.command);
            w.command = null;
            w.engine.advanceQueue();
         }

      }
   }

   /**
    * Once the target is reached, the next waypoint, if any, becomes the target in pixels. Example:
    * "3&5" with 16 by 16 tiles gives 48,80.
    */
   static void stepTowardTarget(Walker w) {
      if (w.x == w.targetX && w.y == w.targetY) {
         if (w.path != null && w.path.size() > 0) {
            String point = (String)w.path.elementAt(0);
            w.path.removeElementAt(0);
            int sep = point.indexOf("&");
            String xStr = point.substring(0, sep);
            String yStr = point.substring(sep + 1, point.length());
            setTarget(w, Integer.parseInt(xStr) * TileMap.tileWidth, Integer.parseInt(yStr) * TileMap.tileHeight);
         } else {
            w.pushing = false;
            setWalkFrame(w);
            if (w.state == 3) {
               w.state = w.savedState;
               if (w.state == 10) {
                  w.state = 0;
               }

               // Only state 3 holds a command that has to be released.
               w.engine.finishCommand(w.command);
               w.command = null;
               w.engine.advanceQueue();
            } else {
               w.state = w.savedState;
            }
         }
      } else {
         // x is checked before y, so the walker finishes the horizontal leg before moving
         // vertically.
         if (w.x < w.targetX) {
            w.facing = 1;
         } else if (w.x > w.targetX) {
            w.facing = -1;
         } else if (w.y < w.targetY) {
            w.facing = 2;
         } else if (w.y > w.targetY) {
            w.facing = 0;
         }

         tryStep(w, w.speed);
         // Snaps to the target when it is closer than one step, so a speed that does not divide
         // the distance cannot overshoot and oscillate.
         if (Math.abs(w.targetX - w.x) < w.speed) {
            w.x = w.targetX;
         }

         if (Math.abs(w.targetY - w.y) < w.speed) {
            w.y = w.targetY;
         }

      }
   }

   /**
    * Moves r pixels in the facing direction if the engine reports the cell free (0) and the new
    * spot lies on the map. Returns false when blocked. The engine's current item never moves here.
    */
   static boolean tryStep(Walker w, int r) {
      if (w.engine.talkingNpc == w) {
         setWalkFrame(w);
         return true;
      } else {
         boolean moved = true;
         setFacingFrame(w);
         switch(w.facing) {
         case -1:
            if (w.engine.isWalkable(-1, r, w.x, w.y, w) == 0 && w.engine.isInsideMap(w.x - r, w.y)) {
               w.x -= r;
               if (w.pushing) {
                  w.engine.moveLeft(r);
               }
            } else {
               moved = false;
            }
            break;
         case 0:
            if (w.engine.isWalkable(0, r, w.x, w.y, w) == 0 && w.engine.isInsideMap(w.x, w.y - r)) {
               w.y -= r;
               if (w.pushing) {
                  w.engine.moveUp(r);
               }
            } else {
               moved = false;
            }
            break;
         case 1:
            if (w.engine.isWalkable(1, r, w.x, w.y, w) == 0 && w.engine.isInsideMap(w.x + r, w.y)) {
               w.x += r;
               if (w.pushing) {
                  w.engine.moveRight(r);
               }
            } else {
               moved = false;
            }
            break;
         case 2:
            if (w.engine.isWalkable(2, r, w.x, w.y, w) == 0 && w.engine.isInsideMap(w.x, w.y + r)) {
               w.y += r;
               if (w.pushing) {
                  w.engine.moveDown(r);
               }
            } else {
               moved = false;
            }
         }

         return moved;
      }
   }
}
