/*
 * Runs the battle screen: it paints both formations with cursors and the command panel, turns key
 * presses into queued commands, and advances the battle one tick at a time through the phase held
 * in battle.battlePhase. A player's choices are stored as ItemSlot commands in
 * battle.commandQueue. Once no player fighter is left to command, processQueue turns the head
 * command into a QueuedAction on battle.actionQueue through queueAttack or queuePlayerSkill. In
 * phase 2, updateState runs one queued action at a time while the fighters are idle, and
 * resolveRound then passes the turn to the other side, where queueEnemyTurn builds the AI's
 * actions. Most state lives on the shared GameScreen object: the two formations, playerActor and
 * enemyActor, skillTargets and the two queues, plus the static GameScreen.gameState and stateStack
 * for sub-screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleMenu {
   GameScreen battle;
   GameCanvas canvas;
   /**
    * Horizontal push of the two arrows beside the highlighted command; drawMenuPanel cycles it
    * through 0 to 5.
    */
   int arrowOffset;
   /**
    * Tick counter for the end-of-battle and sweep poses; advanceFrame raises it, and it is reset
    * to 0 once it reaches 30 or when the sweep ends.
    */
   int frame;
   /**
    * Order of labelTexts indices in the command panel; element 1 is the highlighted command that
    * select runs, and up and down rotate the array. It is null while no command menu is open.
    */
   int[] menuOrder;
   /**
    * Animation played by the sweep, loaded in startSweepAnimation and released and nulled when
    * updateSweepAnimation finishes.
    */
   Animation animation;
   /**
    * Current frame within animation.frames[0] for the sweep; it wraps to 0 at the end of each
    * pass.
    */
   int animIndex = 0;
   /**
    * Left x of the sweep effect; it starts at half the canvas width and moves 40 pixels right
    * after each full pass of frames.
    */
   int animX;
   /**
    * Enemy states saved by slot before the sweep forces them to STAGE_SKILL_HIT, restored slot by
    * slot when it ends.
    */
   int[] savedStates;
   /**
    * Static flag set to true by the capture command and to false by the item command, so it tells
    * later item handling which of the two opened the bag.
    */
   static boolean capturing = false;
   Vector queue = new Vector();

   /**
    * Only stores the two references. menuOrder stays null until openCommandMenu, and drawBattle
    * reads it only while commandMenuOpen is set.
    */
   public BattleMenu(GameScreen battle, GameCanvas canvas) {
      this.battle = battle;
      this.canvas = canvas;
   }

   /**
    * Paints one frame of the battle and also stores layout results on the fighters: frame size,
    * posX and posY for each fighter, plus the actors' screen coordinates on battle. Other code
    * reads those values, so this paint has to run before they are used. The colour saved at the
    * start is put back only in the phase 1 branch that is not target selection.
    */
   void drawBattle(Graphics g) {
      int color = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
      // Height of the formation area while the command menu is up (phase 1): 135 on screens 300
      // pixels tall or less, 260 on taller screens. For example, a 320-pixel screen gives 260.
      int areaHeight = 135;
      if(GameScreen.canvas.getHeight() > 300) {
         areaHeight = 260;
      }

      // Outside phase 1, small screens use their full height. During the panel slides (phases 8
      // and 9), slideY is taken off that height. For example, a height of 240 with slideY 60
      // leaves 180, which also shrinks the row gap computed below.
      if(this.battle.battlePhase != 1) {
         if(GameScreen.canvas.getHeight() < 300) {
            areaHeight = GameScreen.canvas.getHeight();
            if(this.battle.battlePhase == 8 || this.battle.battlePhase == 9) {
               areaHeight = GameScreen.canvas.getHeight() - this.battle.slideY;
            }
         } else {
            areaHeight = 260;
         }
      }

      int playerX = this.battle.sideMargin;
      // First-row offset: 30 on small screens; on tall screens 55 plus a fifth of the area. For
      // example, an area of 260 gives 55 + 52 = 107.
      int top = 30;
      if(GameScreen.canvas.getHeight() > 300) {
         top = 55 + areaHeight / 5;
      }

      // Row spacing divides the battle area by slotsPerSide, then takes off 10, and is capped at 45.
      // For example, an area of 135 with 3 rows gives 35.
      int rowGap = areaHeight / GameScreen.slotsPerSide - 10;
      if(rowGap > 45) {
         rowGap = 45;
      }

      // With one or two rows per side, the rows shift down 30 pixels so they sit nearer the
      // middle.
      if(GameScreen.slotsPerSide <= 2) {
         top += 30;
      }

      // Enemies hang from the right edge minus sideMargin and players from sideMargin. The slide
      // offsets push players left (playerX - playerSlideX) and enemies right (enemyX +
      // enemySlideX), so an offset moves a fighter off its own screen edge.
      int enemyX = GameScreen.canvas.getWidth() - this.battle.sideMargin;
      int playerY = top + this.battle.playerBonusY;
      int enemyY = top + this.battle.enemyBonusY;
      if(WorldMap.current == null) {
         g.drawImage(this.battle.backdropImage, (GameScreen.canvas.getWidth() - this.battle.backdropImage.getWidth()) / 2, 0, 0);
      } else {
         g.drawImage(this.battle.backdropImage, (GameScreen.canvas.getWidth() - this.battle.backdropImage.getWidth()) / 2, 0, 0);
      }

      // The flash colour depends on a roll of 0 to 3: 0 gives black, 1 white and 2 red. A roll of
      // 3 keeps the black set at the start of this method, so half the rolls fill the screen
      // black.
      if(this.battle.flashing) {
         switch(Gfx.randomInt(GameScreen.random, 4)) {
         case 0:
            g.setColor(0, 0, 0);
            break;
         case 1:
            g.setColor(255, 255, 255);
            break;
         case 2:
            g.setColor(255, 0, 0);
         }

         g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
      }

      // shake stays 0 here, so the draw calls for the selected fighter place it exactly where the
      // unselected calls would.
      int shake = 0;
      Fighter selected = null;
      // The hovered fighter exists only in the command phase and is found through the combined
      // cursor index described below.
      if(this.battle.battlePhase == 1) {
         if(this.battle.cursorSlot < GameScreen.slotsPerSide) {
            selected = this.battle.playerFormation[this.battle.cursorSlot];
         } else {
            selected = this.battle.enemyFormation[this.battle.cursorSlot - GameScreen.slotsPerSide];
         }
      }

      // The draw order depends on who is acting. While playerActor is in state 1 or 6, enemies
      // are painted first and players on top; otherwise players are painted first and enemies on
      // top.
      if(this.battle.playerActor != null && (this.battle.playerActor.state == Fighter.STAGE_MELEE || this.battle.playerActor.state == Fighter.STAGE_SKILL_CAST)) {
         // Each enemy is drawn at base row y + 50 with direction 1 (players use -1). Stagger pulls
         // an enemy left for the sprite. posX leaves stagger out, and posY uses +45 instead of
         // +50, so effects aim at the resting spot five pixels above the sprite base.
         for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
            if(this.battle.enemyFormation[slot] != null) {
               if(this.battle.enemyFormation[slot] == selected) {
                  Fighter.draw(this.battle.enemyFormation[slot], g, Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), enemyX + shake + this.battle.enemySlideX[slot] - this.battle.enemyStagger[slot], enemyY + rowGap * slot + 50, 1);
               } else {
                  Fighter.draw(this.battle.enemyFormation[slot], g, Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), enemyX + this.battle.enemySlideX[slot] - this.battle.enemyStagger[slot], enemyY + rowGap * slot + 50, 1);
               }

               // The frame box size and the position are cached on the fighter each paint; Battle
               // reads posX and posY to place skill effects, so painting has to happen before those
               // reads.
               this.battle.enemyFormation[slot].frameWidth = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), this.battle.enemyFormation[slot].animIndex, this.battle.enemyFormation[slot].animFrame)[0];
               this.battle.enemyFormation[slot].frameHeight = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), this.battle.enemyFormation[slot].animIndex, this.battle.enemyFormation[slot].animFrame)[1];
               this.battle.enemyFormation[slot].posX = enemyX + this.battle.enemySlideX[slot];
               this.battle.enemyFormation[slot].posY = enemyY + rowGap * slot + 45;
               // The acting enemy's coordinates include stagger, unlike posX, so they follow the
               // sprite as it moves.
               if(this.battle.enemyFormation[slot] == this.battle.enemyActor) {
                  this.battle.enemyActorX = enemyX + this.battle.enemySlideX[slot] - this.battle.enemyStagger[slot];
                  this.battle.enemyActorY = enemyY + rowGap * slot + 50;
               }
            }
         }

         // Players are drawn at playerX - playerSlideX + playerStagger, the mirror image of the
         // enemy formula.
         for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
            if(this.battle.playerFormation[slot] != null) {
               if(this.battle.playerFormation[slot] == selected) {
                  Fighter.draw(this.battle.playerFormation[slot], g, Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), playerX + shake - this.battle.playerSlideX[slot] + this.battle.playerStagger[slot], playerY + rowGap * slot + 50, -1);
               } else {
                  Fighter.draw(this.battle.playerFormation[slot], g, Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), playerX - this.battle.playerSlideX[slot] + this.battle.playerStagger[slot], playerY + rowGap * slot + 50, -1);
               }

               this.battle.playerFormation[slot].frameWidth = Animation.frameSize(Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), this.battle.playerFormation[slot].animIndex, this.battle.playerFormation[slot].animFrame)[0];
               this.battle.playerFormation[slot].frameHeight = Animation.frameSize(Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), this.battle.playerFormation[slot].animIndex, this.battle.playerFormation[slot].animFrame)[1];
               this.battle.playerFormation[slot].posX = playerX - this.battle.playerSlideX[slot];
               this.battle.playerFormation[slot].posY = playerY + rowGap * slot + 45;
               if(this.battle.playerFormation[slot] == this.battle.playerActor) {
                  this.battle.playerActorX = playerX - this.battle.playerSlideX[slot] + this.battle.playerStagger[slot];
                  this.battle.playerActorY = playerY + rowGap * slot + 50;
               }
            }
         }

         // Skill effects are painted after both formations so they appear on top of every fighter.
         if(this.battle.playerActor != null && this.battle.playerActor.state == Fighter.STAGE_SKILL_CAST && this.battle.playerActor.skillCast != null) {
            this.battle.playerActor.skillCast.paint(g);
         }

         if(this.battle.enemyActor != null && this.battle.enemyActor.state == Fighter.STAGE_SKILL_CAST && this.battle.enemyActor.skillCast != null) {
            this.battle.enemyActor.skillCast.paint(g);
         }
      } else {
         // Same drawing and caching as the branch above, with players painted first and enemies
         // over them.
         for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
            if(this.battle.playerFormation[slot] != null) {
               if(this.battle.playerFormation[slot] == selected) {
                  Fighter.draw(this.battle.playerFormation[slot], g, Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), playerX + shake - this.battle.playerSlideX[slot] + this.battle.playerStagger[slot], playerY + rowGap * slot + 50, -1);
               } else {
                  Fighter.draw(this.battle.playerFormation[slot], g, Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), playerX - this.battle.playerSlideX[slot] + this.battle.playerStagger[slot], playerY + rowGap * slot + 50, -1);
               }

               this.battle.playerFormation[slot].frameWidth = Animation.frameSize(Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), this.battle.playerFormation[slot].animIndex, this.battle.playerFormation[slot].animFrame)[0];
               this.battle.playerFormation[slot].frameHeight = Animation.frameSize(Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle), this.battle.playerFormation[slot].animIndex, this.battle.playerFormation[slot].animFrame)[1];
               this.battle.playerFormation[slot].posX = playerX - this.battle.playerSlideX[slot];
               this.battle.playerFormation[slot].posY = playerY + rowGap * slot + 45;
               if(this.battle.playerFormation[slot] == this.battle.playerActor) {
                  this.battle.playerActorX = playerX - this.battle.playerSlideX[slot] + this.battle.playerStagger[slot];
                  this.battle.playerActorY = playerY + rowGap * slot + 50;
               }
            }
         }

         for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
            if(this.battle.enemyFormation[slot] != null) {
               if(this.battle.enemyFormation[slot] == selected) {
                  Fighter.draw(this.battle.enemyFormation[slot], g, Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), enemyX + shake + this.battle.enemySlideX[slot] - this.battle.enemyStagger[slot], enemyY + rowGap * slot + 50, 1);
               } else {
                  Fighter.draw(this.battle.enemyFormation[slot], g, Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), enemyX + this.battle.enemySlideX[slot] - this.battle.enemyStagger[slot], enemyY + rowGap * slot + 50, 1);
               }

               this.battle.enemyFormation[slot].frameWidth = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), this.battle.enemyFormation[slot].animIndex, this.battle.enemyFormation[slot].animFrame)[0];
               this.battle.enemyFormation[slot].frameHeight = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle), this.battle.enemyFormation[slot].animIndex, this.battle.enemyFormation[slot].animFrame)[1];
               this.battle.enemyFormation[slot].posX = enemyX + this.battle.enemySlideX[slot];
               this.battle.enemyFormation[slot].posY = enemyY + rowGap * slot + 45;
               if(this.battle.enemyFormation[slot] == this.battle.enemyActor) {
                  this.battle.enemyActorX = enemyX + this.battle.enemySlideX[slot] - this.battle.enemyStagger[slot];
                  this.battle.enemyActorY = enemyY + rowGap * slot + 50;
               }
            }
         }

         if(this.battle.playerActor != null && this.battle.playerActor.state == Fighter.STAGE_SKILL_CAST && this.battle.playerActor.skillCast != null) {
            this.battle.playerActor.skillCast.paint(g);
         }

         if(this.battle.enemyActor != null && this.battle.enemyActor.state == Fighter.STAGE_SKILL_CAST && this.battle.enemyActor.skillCast != null) {
            this.battle.enemyActor.skillCast.paint(g);
         }
      }

      // Command-phase overlays: in target selection (gameState 88) only the target cursor is
      // drawn; otherwise the hover cursor, the command panel, the unit panel and the soft-key
      // buttons are drawn.
      if(this.battle.battlePhase == 1) {
         int cursorIndex = this.battle.cursorSlot;
         if(GameScreen.gameState == 88) {
            if(!this.battle.enemySide) {
               // The target cursor sits above the targeted sprite: row y + 50, minus half the
               // frame height, minus 10. For example, playerY 30, targetSlot 1, rowGap 35 and a
               // frame 40 pixels tall give 30 + 35 + 50 - 20 - 10 = 85.
               int[] box = Animation.frameSize(Fighter.getFighterImage(this.battle.playerFormation[this.battle.targetSlot].charType, this.battle), this.battle.playerFormation[this.battle.targetSlot].animIndex, this.battle.playerFormation[this.battle.targetSlot].animFrame);
               int cursorX = playerX + 15;
               int cursorY = playerY + this.battle.targetSlot * rowGap + 50 - box[1] / 2 - 10;
               Gfx.drawRegionSwapped(g, 2, GameScreen.cursorImage, cursorX + shake, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            } else {
               int[] box = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyFormation[this.battle.targetSlot].charType, this.battle), this.battle.enemyFormation[this.battle.targetSlot].animIndex, this.battle.enemyFormation[this.battle.targetSlot].animFrame);
               int cursorX = enemyX - 15 - 20;
               int cursorY = enemyY + this.battle.targetSlot * rowGap + 50 - box[1] / 2 - 10;
               // Only the enemy-side target cursor bobs. animTick / 6 % 2 * 2 switches between 0
               // and 2 every six ticks, moving it left by up to two pixels.
               Gfx.drawRegionSwapped(g, 0, GameScreen.cursorImage, cursorX + shake - GameScreen.animTick / 6 % 2 * 2, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            }
         } else {
            int side;
            Fighter actor;
            int[] box;
            // cursorSlot is one combined index: values below slotsPerSide are player slots, and
            // values from slotsPerSide up are enemy slots.
            if(this.battle.cursorSlot < GameScreen.slotsPerSide) {
               // side follows the sign convention used throughout: -1 for the player formation and
               // 1 for the enemy formation, as passed to paintUnitPanel.
               side = -1;
               Animation anim = Fighter.getFighterImage(this.battle.playerFormation[this.battle.cursorSlot].charType, this.battle);
               actor = this.battle.playerFormation[this.battle.cursorSlot];
               box = Animation.frameSize(anim, actor.animIndex, actor.animFrame);
            } else {
               side = 1;
               Animation anim = Fighter.getFighterImage(this.battle.enemyFormation[this.battle.cursorSlot - GameScreen.slotsPerSide].charType, this.battle);
               actor = this.battle.enemyFormation[this.battle.cursorSlot - GameScreen.slotsPerSide];
               box = Animation.frameSize(anim, actor.animIndex, actor.animFrame);
            }

            int cursorX;
            int cursorY;
            int transform;
            if(cursorIndex < GameScreen.slotsPerSide) {
               // The hover cursor bobs by 0 or 2 pixels only while the command menu is closed. On
               // the player side it moves right and on the enemy side left, toward the sprite.
               cursorX = playerX + 10 + (!this.battle.commandMenuOpen?GameScreen.animTick / 6 % 2 * 2:0);
               cursorY = playerY + cursorIndex * rowGap + 50 - box[1] / 2 - 10;
               transform = 2;
            } else {
               cursorX = enemyX - 15 - 10 - (!this.battle.commandMenuOpen?GameScreen.animTick / 6 % 2 * 2:0);
               cursorY = enemyY + (this.battle.cursorSlot - GameScreen.slotsPerSide) * rowGap + 50 - box[1] / 2 - 10;
               transform = 0;
            }

            if(!this.battle.commandMenuOpen) {
               Gfx.drawRegionSwapped(g, transform, GameScreen.cursorImage, cursorX + shake, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            }

            // The command panel opens to the right of and above the player cursor. It is hidden
            // during gameState 103, the sweep state that startSweepAnimation sets. The label shown
            // is the highlighted command, labelTexts[menuOrder[1]].
            if(this.battle.cursorSlot < GameScreen.slotsPerSide && this.battle.commandMenuOpen && GameScreen.gameState != 103) {
               this.drawMenuPanel(g, cursorX + 20, cursorY - 40, this.battle.labelTexts[this.menuOrder[1]]);
            }

            // The stats panel always shows whichever fighter is under the cursor, on either side.
            this.battle.paintUnitPanel(g, actor, side);
            g.setColor(color);
            if(!this.battle.commandMenuOpen && this.battle.cursorSlot < GameScreen.slotsPerSide && !this.battle.playerFormation[this.battle.cursorSlot].finished && this.canAct(this.battle.playerFormation[this.battle.cursorSlot])) {
               ;
            }

            GameScreen.drawButtons(g, true, true);
         }
      } else if(this.battle.battlePhase == 8 || this.battle.battlePhase == 9) {
         if(this.battle.dialogFrame) {
            GameScreen.drawDialog(g, 0, GameScreen.canvas.getHeight() - this.battle.slideY, GameScreen.canvas.getWidth(), this.battle.slideY, true, false);
         } else {
            GameScreen.drawPanel(g, 0, GameScreen.canvas.getHeight() - this.battle.slideY, GameScreen.canvas.getWidth(), this.battle.slideY, true);
         }
      }

   }

   /**
    * A fighter is blocked only by a hypnotize or freeze condition; no condition or any other
    * effect type lets it act.
    */
   boolean canAct(Fighter fighter) {
      return fighter.condition == null?true:(fighter.condition.effectType != StatusEffect.TYPE_HYPNOTIZE && fighter.condition.effectType != StatusEffect.TYPE_FREEZE?true:false);
   }

   /**
    * True unless some slot holds a fighter that is alive, not finished and able to act. An empty
    * or all-null array counts as all acted, and frozen or hypnotized fighters count as done, so
    * they never hold up the end of a round.
    */
   boolean allActed(Fighter[] fighters) {
      boolean result = true;

      for(int slot = 0; slot < fighters.length; ++slot) {
         if(fighters[slot] != null && fighters[slot].alive && !fighters[slot].finished && this.canAct(fighters[slot])) {
            result = false;
            break;
         }
      }

      return result;
   }

   /**
    * Draws the three-row command panel at x, y with the label text beneath it, and advances the
    * arrow bob on each call where animTick / 2 is even.
    */
   void drawMenuPanel(Graphics g, int x, int y, String label) {
      if(GameScreen.animTick / 2 % 2 == 0) {
         ++this.arrowOffset;
      }

      // arrowOffset runs 0 to 5 and wraps, so the arrows drift outward by up to five pixels and
      // then jump back.
      if(this.arrowOffset > 5) {
         this.arrowOffset = 0;
      }

      int rowY = y;
      // Nothing is drawn during target selection (gameState 88), but the clip is still reset at
      // the end.
      if(GameScreen.gameState != 88) {
         // Rows show menuOrder[0], [1] and [2]. The middle row uses the selected 55x29 button
         // frame with arrows on both sides, and the others use 47x26 frames, so the label ends up
         // at y + 26 + 29 + 26 + 2 = y + 83. Each menuOrder value is also the frame index in the
         // image.
         for(int row = 0; row < 3; ++row) {
            if(row == 1) {
               Gfx.drawFrame(this.canvas, g, this.battle.selectedButtonImage, x - 4, rowY, 55, 29, this.menuOrder[row]);
               // The left arrow is drawn with transform 2 and moved left by arrowOffset; the right
               // one with transform 0 and moved right by it. Both are centred on the 29-pixel row.
               Gfx.drawRegion(g, this.battle.arrowImage, 0, 0, this.battle.arrowImage.getWidth(), this.battle.arrowImage.getHeight(), 2, x - 4 - this.battle.arrowImage.getWidth() + 2 - this.arrowOffset, rowY + (29 - this.battle.arrowImage.getHeight()) / 2, 0);
               Gfx.drawRegion(g, this.battle.arrowImage, 0, 0, this.battle.arrowImage.getWidth(), this.battle.arrowImage.getHeight(), 0, x - 4 + 55 - 2 + this.arrowOffset, rowY + (29 - this.battle.arrowImage.getHeight()) / 2, 0);
               rowY += 29;
            } else {
               Gfx.drawFrame(this.canvas, g, this.battle.dataImage, x, rowY, 47, 26, this.menuOrder[row]);
               rowY += 26;
            }
         }
         GameScreen.drawOutlinedString(g, label, x, rowY + 2, 0xffffff, 0);
      }

      Gfx.resetClip(g);
   }

   /**
    * Counts alive entries in a Vector of Fighter objects; every element is cast to Fighter.
    */
   int countActive(Vector fighters) {
      int size = fighters.size();
      int count = 0;

      for(int index = 0; index < size; ++index) {
         if(((Fighter)fighters.elementAt(index)).alive) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Target-selection screen: the battle (which already draws the target cursor for gameState 88),
    * then a tinted title bar one font line plus four pixels tall with centred text, then the stats
    * panel of the fighter under targetSlot on the side chosen by enemySide.
    */
   void drawTargetSelect(Graphics g) {
      this.drawBattle(g);
      int color = g.getColor();
      int width = this.canvas.getWidth();
      int barHeight = GameCanvas.font.getHeight() + 4;
      this.battle.fillTintedRect(g, 0, 0, width, barHeight);
      g.setColor(0);
      String title = "Vui\u00a0l\u00f2ng\u00a0ch\u1ecdn\u00a0m\u1ee5c\u00a0ti\u00eau";
      g.drawString(title, (width - GameCanvas.font.stringWidth(title)) / 2, 2, 0);
      g.setColor(color);
      if(this.battle.enemySide) {
         this.battle.paintUnitPanel(g, this.battle.enemyFormation[this.battle.targetSlot], 1);
      } else {
         this.battle.paintUnitPanel(g, this.battle.playerFormation[this.battle.targetSlot], -1);
      }

   }

   /**
    * Starts phase 8 with an empty panel. updateState grows slideY by 6 each tick up to
    * bottomMargin and then opens the command phase with enterBattleMenu.
    */
   void startSlideOut() {
      this.battle.battlePhase = 8;
      this.battle.slideY = 0;
   }

   /**
    * The phase is set to 2 before the enemy turn is queued, so updateState begins running the new
    * actions on its next tick.
    */
   void enterAction(int turn) {
      this.battle.battlePhase = 2;
      this.queueEnemyTurn(turn);
   }

   /**
    * Phase 20 makes updateState skip the phase machine; only the idle animations keep running.
    */
   void setStateWait() {
      this.battle.battlePhase = 20;
   }

   /**
    * Used to place the cursor on entering the command phase: the first player slot that is filled,
    * alive and not finished, or 0 when there is none, so the result is always a valid index.
    */
   int firstActiveIndex(Fighter[] fighters) {
      for(int slot = 0; slot < fighters.length; ++slot) {
         if(fighters[slot] != null && fighters[slot].alive && !fighters[slot].finished) {
            return slot;
         }
      }

      return 0;
   }

   /**
    * Same test as firstActiveIndex but returns -1 when nobody qualifies. Callers use -1 to mean
    * every player has been given a command.
    */
   public int nextActiveIndex(Fighter[] fighters) {
      for(int slot = 0; slot < fighters.length; ++slot) {
         if(fighters[slot] != null && fighters[slot].alive && !fighters[slot].finished) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Leaving the command phase first slides the panel away: phase 9 starts with slideY at
    * bottomMargin, and updateState lowers it by 6 per tick before switching to the parked state.
    * For example, bottomMargin 60 takes 10 ticks. From any other phase the state is set at once.
    */
   void setNextState(int state) {
      if(this.battle.battlePhase == 1) {
         this.battle.battlePhase = 9;
         this.battle.slideY = this.battle.bottomMargin;
         this.battle.pendingState = state;
      } else {
         this.battle.battlePhase = state;
      }

   }

   /**
    * Phase 100 poses the winners: each alive player restarts its last animation from frame 0.
    * updateState then plays it through advanceFrame and calls computeBattleResults at frame 30. It
    * is called when no enemy is left in action.
    */
   public void startRound() {
      this.battle.battlePhase = 100;

      for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
         if(this.battle.playerFormation[slot] != null && this.battle.playerFormation[slot].alive) {
            // The fighter's last animation is started from its first frame for the end-of-battle pose.
            this.battle.playerFormation[slot].animFrame = 0;
            this.battle.playerFormation[slot].animIndex = Animation.getActionCount(Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle)) - 1;
         }
      }

   }

   /**
    * On every sixth call, each alive player moves one frame forward and stops at its last frame
    * instead of looping. For example, a four-frame action reaches its end on call 18.
    */
   public void advanceFrame() {
      ++this.frame;

      for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
         if(this.battle.playerFormation[slot] != null && this.battle.playerFormation[slot].alive) {
            int frameCount = Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle).frames[this.battle.playerFormation[slot].animIndex].length;
            if(this.frame % 6 == 0 && this.battle.playerFormation[slot].animFrame < frameCount - 1) {
               ++this.battle.playerFormation[slot].animFrame;
            }
         }
      }

   }

   /**
    * Advances the battle by one tick. Phase 100 returns early, so the idle animation loops at the
    * end do not run there. Phases 20 and 30 skip the machine but still run those loops.
    */
   void updateState() {
      if(this.battle.battlePhase == 100) {
         this.advanceFrame();
         // At tick 30 every non-null player snaps to its last frame, even if it has not played
         // through, and the results screen follows.
         if(this.frame == 30) {
            for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
               if(this.battle.playerFormation[slot] != null) {
                  int frameCount = Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle).frames[this.battle.playerFormation[slot].animIndex].length;
                  this.battle.playerFormation[slot].animFrame = frameCount - 1;
               }
            }

            this.frame = 0;
            this.battle.computeBattleResults();
         }

         return;
      }

      if(this.battle.battlePhase != 30 && this.battle.battlePhase != 20) {
         // Entry slide: each tick only the first enemy still offset moves 10 pixels toward its
         // spot (clamped at 0), so fighters arrive one at a time, enemies before players. For
         // example, an offset of 75 needs 8 ticks. Once everyone is in place, the side to act is
         // taken from battle.active.
         if(this.battle.battlePhase == 0) {
            boolean enemiesInPlace = true;
            int step = 10;

            for(int slot = 0; slot < this.battle.enemySlideX.length; ++slot) {
               if(this.battle.enemySlideX[slot] != 0) {
                  enemiesInPlace = false;
                  this.battle.enemySlideX[slot] -= step;
                  if(this.battle.enemySlideX[slot] < 0) {
                     this.battle.enemySlideX[slot] = 0;
                  }
                  break;
               }
            }

            if(enemiesInPlace) {
               boolean playersInPlace = true;

               for(int slot = 0; slot < this.battle.playerSlideX.length; ++slot) {
                  if(this.battle.playerSlideX[slot] != 0) {
                     playersInPlace = false;
                     this.battle.playerSlideX[slot] -= step;
                     if(this.battle.playerSlideX[slot] < 0) {
                        this.battle.playerSlideX[slot] = 0;
                     }
                     break;
                  }
               }

               // When battle.active is set, the player side commands next, so the panel slides in;
               // otherwise the phase goes to 2 and resolveRound lets the enemies move.
               if(playersInPlace) {
                  if(this.battle.active) {
                     this.startSlideOut();
                  } else {
                     this.setNextState(2);
                     this.resolveRound();
                  }
               }
            }
         } else if(this.battle.battlePhase == 8) {
            // The panel grows 6 pixels per tick; when it reaches bottomMargin the command phase
            // opens.
            this.battle.slideY += 6;
            if(this.battle.slideY >= this.battle.bottomMargin) {
               this.battle.slideY = this.battle.bottomMargin;
               this.enterBattleMenu();
            }
         } else if(this.battle.battlePhase == 9) {
            // The panel shrinks 6 pixels per tick; at 0 the state parked by setNextState takes
            // over.
            this.battle.slideY -= 6;
            if(this.battle.slideY <= 0) {
               this.battle.slideY = 0;
               this.battle.battlePhase = this.battle.pendingState;
            }
         } else if(this.battle.battlePhase == 2) {
            // Phase 2 runs queued actions. The actors and targets below are ticked on every pass,
            // even while the next action waits.
            int pending = this.battle.actionQueue.size();
            // Queued actions run only when both current fighters and every affected target are
            // idle. Each waits 15 ticks of actionDelay after the previous one.
            if((this.battle.playerActor == null || this.battle.playerActor.state == Fighter.STAGE_IDLE) && (this.battle.enemyActor == null || this.battle.enemyActor.state == Fighter.STAGE_IDLE) && this.allIdle(this.battle.skillTargets) && this.battle.battlePhase == 2) {
               // actionDelay counts down only while everyone is idle and work is pending. After an
               // action starts it is reloaded with 15, so 15 idle ticks separate consecutive
               // actions. The first action waits for whatever value actionDelay already held.
               if(pending > 0) {
                  --this.battle.actionDelay;
                  if(this.battle.actionDelay <= 0) {
                     this.battle.actionDelay = 15;
                     // Actions leave the queue in the order they were added.
                     QueuedAction action = (QueuedAction)this.battle.actionQueue.elementAt(0);
                     this.battle.actionQueue.removeElementAt(0);
                     Fighter actor = action.actor;
                     switch(action.type) {
                     // Type 1 is a plain attack; value is negative damage, and the critical flag
                     // chooses which of the two battle lines is shown.
                     case 1:
                        Fighter.startAttack(actor, action.value, action.critical, action.side);
                        if(action.critical) {
                           this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(actor, true)).concat("\u00a0B\u1ea1o\u00a0k\u00edch\uff01"));
                        } else {
                           this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(actor, true)).concat("\u00a0Ti\u1ebfn\u00a0h\u00e0nh\u00a0t\u1ea5n\u00a0c\u00f4ng\uff01"));
                        }
                        break;
                     // Type 6 is a skill. It is started with the current battle.skillTargets
                     // rather than a target list stored on the action, so the targets set when it
                     // was queued must still be in place.
                     case 6:
                        Fighter.startSkill(actor, action.skillId, action.effects, action.skillLevel, this.battle.skillTargets);
                        this.battle.addPendingLine(String.valueOf((new StringBuffer(String.valueOf(this.battle.getFighterName(actor, true)))).append("\u00a0S\u1eed\u00a0d\u1ee5ng\u00a0tuy\u1ec7t\u00a0k\u1ef9\u00a0").append(WaveController.getSkillName(action.skillId, this.battle))));
                        break;
                     // Type 7 withdraws a fighter. A revived fighter clears its flag instead of
                     // starting the flee stage. In both cases the side's actor and replacement are
                     // set, so handleDeaths can swap them once the actor reaches STAGE_WITHDRAWN.
                     case 7:
                        if(actor.revived) {
                           actor.revived = false;
                        } else {
                           Fighter.enterFleeStage(actor, action.side);
                        }

                        if(action.side == -1) {
                           this.battle.playerActor = action.actor;
                           this.battle.playerReplacement = action.target;
                        } else if(action.side == 1) {
                           this.battle.enemyActor = action.actor;
                           this.battle.enemyReplacement = action.target;
                        }
                     }
                  }
               } else if(pending == 0) {
                  if(this.battle.exitDirection == 0) {
                     if(this.battle.commandQueue.size() > 0) {
                        // After a swap, a fielded fighter may still have to give its command first.
                        if(this.nextActiveIndex(this.battle.playerFormation) != -1) {
                           this.enterBattleMenu();
                           return;
                        }
                        this.processQueue();
                        return;
                     }

                     this.battle.skillTargets = null;
                     if(this.resolveRound()) {
                        return;
                     }

                     this.startSlideOut();
                     return;
                  }

                  // exitDirection 1 (no enemy left) plays the player pose; -1 (no player left)
                  // calls skimGold.
                  if(this.battle.exitDirection == 1) {
                     this.startRound();
                  } else if(this.battle.exitDirection == -1) {
                     this.battle.skimGold();
                  }
               }
            }

            if(this.battle.playerActor != null) {
               Fighter.tick(this.battle.playerActor);
            }

            // A fighter is not updated twice in the same tick when playerActor and enemyActor are the
            // same fighter.
            if(this.battle.enemyActor != null && this.battle.playerActor != this.battle.enemyActor) {
               Fighter.tick(this.battle.enemyActor);
            }

            if(this.battle.skillTargets != null) {
               for(int index = 0; index < this.battle.skillTargets.length; ++index) {
                  if(this.battle.skillTargets[index] != null && this.battle.skillTargets[index] != this.battle.playerActor && this.battle.skillTargets[index] != this.battle.enemyActor) {
                     Fighter.tick(this.battle.skillTargets[index]);
                  }
               }
            }

            // Withdrawn actors are replaced first, then both sides are checked. If both are empty
            // in the same tick, exitDirection ends as 1 because that check runs last.
            this.handleDeaths();
            if(!this.battle.hasActiveActor(true)) {
               this.battle.exitDirection = -1;
            }

            if(!this.battle.hasActiveActor(false)) {
               this.battle.exitDirection = 1;
            }
         }
      }

      // Idle, unfinished fighters that can act loop their current action at one frame per four
      // animTick, for example frame animTick / 4 % 6 for a six-frame action. Finished, frozen or
      // hypnotized fighters keep their frame. The animIndex bound check keeps a stale index from
      // reading past the frames table.
      for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
         if(this.battle.playerFormation[slot] != null && this.battle.playerFormation[slot].state == Fighter.STAGE_IDLE && !this.battle.playerFormation[slot].finished && this.battle.playerFormation[slot].state == Fighter.STAGE_IDLE && this.canAct(this.battle.playerFormation[slot])) {
            if(this.battle.playerFormation[slot].animIndex < Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle).frames.length) {
               this.battle.playerFormation[slot].animFrame = GameScreen.animTick / 4 % Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle).frames[this.battle.playerFormation[slot].animIndex].length;
            }
         }
      }

      for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
         if(this.battle.enemyFormation[slot] != null && this.battle.enemyFormation[slot].state == Fighter.STAGE_IDLE && !this.battle.enemyFormation[slot].finished && this.battle.enemyFormation[slot].state == Fighter.STAGE_IDLE && this.canAct(this.battle.enemyFormation[slot])) {
            if(this.battle.enemyFormation[slot].animIndex < Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle).frames.length) {
               this.battle.enemyFormation[slot].animFrame = GameScreen.animTick / 4 % Fighter.getFighterImage(this.battle.enemyFormation[slot].charType, this.battle).frames[this.battle.enemyFormation[slot].animIndex].length;
            }
         }
      }

   }

   /**
    * Opens the command phase with the cursor on the first player still to act, then clears both
    * actors and closes any command menu.
    */
   void enterBattleMenu() {
      this.battle.battlePhase = 1;
      this.battle.cursorSlot = this.firstActiveIndex(this.battle.playerFormation);
      this.clearMenu();
   }

   /**
    * Opens the eight-command menu for a fighter and resets its stage. menuOrder starts as the
    * identity order, so label 1 is highlighted first. It also sets battle.phase2 and round to 1
    * and actionCount to 0.
    */
   void openCommandMenu(Fighter fighter) {
      this.battle.playerActor = fighter;
      Fighter.resetStage(this.battle.playerActor);
      this.battle.commandMenuOpen = true;
      this.battle.labelTexts = new String[]{"Tuy\u1ec7t\u00a0k\u1ef9\u00a0t\u1ea5n\u00a0c\u00f4ng", "T\u1ea5n\u00a0c\u00f4ng\u00a0th\u01b0\u1eddng", "H\u00e0nh\u00a0trang\u00a0v\u1eadt\u00a0ph\u1ea9m", "Tr\u1ea1ng\u00a0th\u00e1i\u00a0nh\u00e2n\u00a0v\u1eadt", "Di\u1ec7t", "T\u1ea9u\u00a0tho\u00e1t", "Thay\u00a0th\u1ebf\u00a0chi\u1ebfn\u00a0s\u0129", "Thu\u00a0ph\u1ee5c"};
      this.menuOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
      this.battle.phase2 = 1;
      this.battle.round = 1;
      this.battle.actionCount = 0;
   }

   /**
    * Clears both actors together with the menu, so code after this must set playerActor again
    * before using it.
    */
   void clearMenu() {
      this.battle.playerActor = null;
      this.battle.enemyActor = null;
      this.battle.commandMenuOpen = false;
      this.battle.labelTexts = null;
      this.menuOrder = null;
   }

   /**
    * Fills the targeted enemy slot from the reserve. With no idle reserve, the battle ends through
    * startRound if no enemy is still in action, or returns to gameState 16 otherwise. A found
    * reserve is marked unfinished, put into the same slot and offset by its frame width plus 30,
    * for example 40 gives 70, before its slide-in starts.
    */
   void selectReplacement() {
      this.battle.enemyActor = null;
      this.battle.enemyFormation[this.battle.targetSlot] = null;
      this.battle.enemyActor = this.battle.findIdleUnit(this.battle.enemies, this.battle.enemyFormation, this.battle.actionQueue);
      if(this.battle.enemyActor == null) {
         if(!this.battle.hasActiveActor(false)) {
            this.startRound();
         } else {
            this.returnToBattle();
         }
      } else {
         this.battle.enemyActor.finished = false;
         this.battle.battlePhase = 2;
         this.battle.enemyFormation[this.battle.targetSlot] = this.battle.enemyActor;
         this.battle.enemySlideX[this.battle.targetSlot] = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyActor.charType, this.battle), this.battle.enemyActor.animIndex, this.battle.enemyActor.animFrame)[0] + 30;
         Fighter.enterSlideIn(this.battle.enemyActor, 1);
         this.returnToBattle();
      }
   }

   /**
    * Keys are read only in the command phase while battle.active is set. Codes 50, 52, 53, 54 and
    * 56 are the MIDP keypad codes for 2, 4, 5, 6 and 8, each paired with negative codes for the
    * same move.
    */
   void handleKey(int key) {
      int offset = 0;
      if(this.battle.battlePhase == 1 && this.battle.active) {
         if(!this.battle.commandMenuOpen) {
            switch(key) {
            case -6:
            case -5:
            case 53:
               // Select opens the command menu only on a player slot whose fighter has not
               // finished and can act; on an enemy slot it does nothing.
               if(this.battle.cursorSlot < GameScreen.slotsPerSide && !this.battle.playerFormation[this.battle.cursorSlot].finished && this.canAct(this.battle.playerFormation[this.battle.cursorSlot])) {
                  this.openCommandMenu(this.battle.playerFormation[this.battle.cursorSlot]);
               }
               break;
            case -4:
            case 54:
               // Right moves to the same row on the enemy side by adding slotsPerSide; left below
               // subtracts it.
               if(this.battle.cursorSlot < GameScreen.slotsPerSide) {
                  this.battle.cursorSlot += GameScreen.slotsPerSide;
                  // Moving across to an empty enemy slot steps down to the next filled one; the
                  // same applies to players in the next case.
                  if(this.battle.enemyFormation[this.battle.cursorSlot - GameScreen.slotsPerSide] == null) {
                     this.handleKey(-2);
                  }
               }
               break;
            case -3:
            case 52:
               if(this.battle.cursorSlot >= GameScreen.slotsPerSide) {
                  this.battle.cursorSlot -= GameScreen.slotsPerSide;
                  if(this.battle.playerFormation[this.battle.cursorSlot] == null) {
                     this.handleKey(-2);
                  }
               }
               break;
            // Down removes the side offset, moves one row with wrap, skips empty rows, and adds
            // the offset back. With slotsPerSide 3 and cursor 5 (enemy row 2): offset 3 leaves row
            // 2, that becomes 3 and wraps to 0, and if enemy row 0 is empty the loop goes on to
            // row 1, giving cursor 4.
            case -2:
            case 56: {
               if(this.battle.cursorSlot >= GameScreen.slotsPerSide) {
                  offset = GameScreen.slotsPerSide;
               }

               this.battle.cursorSlot -= offset;
               ++this.battle.cursorSlot;
               if(this.battle.cursorSlot >= GameScreen.slotsPerSide) {
                  this.battle.cursorSlot = 0;
               }

               Fighter[] formation;
               if(offset > 0) {
                  formation = this.battle.enemyFormation;
               } else {
                  formation = this.battle.playerFormation;
               }

               // Moving down skips empty slots and wraps at slotsPerSide. With no filled slots on
               // that side the loop never ends.
               while(formation[this.battle.cursorSlot] == null) {
                  ++this.battle.cursorSlot;
                  if(this.battle.cursorSlot >= GameScreen.slotsPerSide) {
                     this.battle.cursorSlot = 0;
                  }
               }

               this.battle.cursorSlot += offset;
               break;
            }
            // Up is the mirror of down: it steps back, wraps to the last row, and skips empty rows
            // downward.
            case -1:
            case 50: {
               if(this.battle.cursorSlot >= GameScreen.slotsPerSide) {
                  offset = GameScreen.slotsPerSide;
               }

               this.battle.cursorSlot -= offset;
               --this.battle.cursorSlot;
               if(this.battle.cursorSlot < 0) {
                  this.battle.cursorSlot = GameScreen.slotsPerSide - 1;
               }

               Fighter[] formation;
               if(offset > 0) {
                  formation = this.battle.enemyFormation;
               } else {
                  formation = this.battle.playerFormation;
               }

               while(formation[this.battle.cursorSlot] == null) {
                  --this.battle.cursorSlot;
                  if(this.battle.cursorSlot < 0) {
                     this.battle.cursorSlot = GameScreen.slotsPerSide - 1;
                  }
               }

               this.battle.cursorSlot += offset;
               break;
            }
            }
         } else {
            switch(key) {
            // Back closes the menu and, through clearMenu, also clears both actors.
            case -7:
               this.clearMenu();
               break;
            case -6:
            case -5:
            case 53:
               this.executeCommand(this.battle.labelTexts[this.menuOrder[1]]);
               break;
            case -2:
            // Down rotates menuOrder left, so {0,1,...,7} becomes {1,2,...,7,0} and the highlight
            // moves from label 1 to label 2. Up below rotates right.
            case 56: {
               int first = this.menuOrder[0];

               for(int index = 0; index < this.menuOrder.length - 1; ++index) {
                  this.menuOrder[index] = this.menuOrder[index + 1];
               }

               this.menuOrder[this.menuOrder.length - 1] = first;
               break;
            }
            case -1:
            case 50: {
               int last = this.menuOrder[this.menuOrder.length - 1];

               for(int index = this.menuOrder.length - 1; index > 0; --index) {
                  this.menuOrder[index] = this.menuOrder[index - 1];
               }

               this.menuOrder[0] = last;
               break;
            }
            }
         }
      }
   }

   /**
    * Pushes the current gameState as "state@0" onto stateStack, so returnToPrevious can come back,
    * then enters target selection (88). action is kept in lastAction: 0 attack, 1 skill, 2
    * capture. The start slot is the first filled slot on the chosen side, so that side needs at
    * least one fighter.
    */
   void openSelectTarget(int action, boolean enemySide) {
      this.battle.enemySide = enemySide;
      this.battle.lastAction = action;
      GameScreen.stateStack.addElement(String.valueOf(GameScreen.gameState).concat("@0"));
      GameScreen.gameState = 88;
      this.battle.targetSlot = 0;
      if(this.battle.enemySide) {
         while(this.battle.enemyFormation[this.battle.targetSlot] == null) {
            ++this.battle.targetSlot;
         }
      } else {
         while(this.battle.playerFormation[this.battle.targetSlot] == null) {
            ++this.battle.targetSlot;
         }
      }

   }

   /**
    * Runs one tick of the sweep state. Players play their end pose as in phase 100, while the
    * effect steps through frames[0] and moves 40 pixels right per pass. It finishes at a wrap once
    * animX is past the canvas width: with width 240 and a start of 120, that is the pass that
    * brings it to 280.
    */
   void updateSweepAnimation() {
      this.advanceFrame();
      if(this.frame == 30) {
         for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
            if(this.battle.playerFormation[slot] != null) {
               int frameCount = Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle).frames[this.battle.playerFormation[slot].animIndex].length;
               this.battle.playerFormation[slot].animFrame = frameCount - 1;
            }
         }
      }

      if(this.animIndex < this.animation.frames[0].length - 1) {
         ++this.animIndex;
      } else {
         this.animIndex = 0;
         this.animX += 40;
      }

      // At the end, enemy states come back from savedStates, the animation is released, frame is
      // reset, the previous state is popped and the results are computed.
      if(this.animX > this.canvas.getWidth() && this.animIndex == 0) {
         for(byte slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
            if(this.battle.enemyFormation[slot] != null) {
               this.battle.enemyFormation[slot].state = this.savedStates[slot];
            }
         }

         this.savedStates = null;
         Animation.release(this.animation);
         this.animation = null;
         this.frame = 0;
         GameScreen.returnToPrevious();
         this.battle.computeBattleResults();
      }

   }

   /**
    * Draws the battle, then two copies of the sweep frame, one at mid-height and one 40 pixels
    * below it.
    */
   void drawSweepAnimation(Graphics g) {
      this.drawBattle(g);

      for(byte row = 0; row < 2; ++row) {
         Animation.drawFrame(this.animation, g, this.animX, this.canvas.getHeight() / 2 + 40 * row, 0, this.animIndex, false);
      }

   }

   /**
    * Loads the sweep animation, pushes the current state and enters gameState 103, which hides the
    * command panel in drawBattle. Enemy states are saved by slot and forced to STAGE_SKILL_HIT
    * until the sweep ends. Alive players restart their last action from frame 0, as in startRound.
    */
   void startSweepAnimation() {
      this.animation = new Animation("/magic/daoguang.ani");
      this.animIndex = 0;
      String entry = String.valueOf(GameScreen.gameState).concat("@0");
      GameScreen.stateStack.addElement(entry);
      GameScreen.gameState = 103;
      this.animX = this.canvas.getWidth() / 2;
      this.savedStates = new int[this.battle.enemyFormation.length];

      for(byte slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
         if(this.battle.enemyFormation[slot] != null) {
            this.savedStates[slot] = this.battle.enemyFormation[slot].state;
            this.battle.enemyFormation[slot].state = Fighter.STAGE_SKILL_HIT;
         }
      }

      for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
         if(this.battle.playerFormation[slot] != null && this.battle.playerFormation[slot].alive) {
            this.battle.playerFormation[slot].animFrame = 0;
            this.battle.playerFormation[slot].animIndex = Animation.getActionCount(Fighter.getFighterImage(this.battle.playerFormation[slot].charType, this.battle)) - 1;
         }
      }

   }

   /**
    * Dispatches by comparing the chosen label with the same literals that openCommandMenu puts
    * into labelTexts, so the two sets of text must match exactly. Index 0 opens the skill list if
    * the actor has skills, 1 an attack target, 2 the item bag, 3 the detail view, 4 InstantKill, 5
    * escape, 6 the swap list and 7 a capture target.
    */
   void executeCommand(String command) {
      if(command.equals("Di\u1ec7t")) {
         InstantKill.apply(this.battle);
      } else if(command.equals("T\u1ea5n\u00a0c\u00f4ng\u00a0th\u01b0\u1eddng")) {
         this.openSelectTarget(0, true);
      } else if(command.equals("T\u1ea9u\u00a0tho\u00e1t")) {
         // Escape needs two selections: the first asks for confirmation, and the next one made
         // while confirmPending is set clears the flag and rolls the escape.
         if(!GameScreen.confirmPending) {
            GameScreen.askConfirm("C\u00f3\u00a0ch\u1eafc\u00a0ch\u1eafn\u00a0t\u1ea9u\u00a0tho\u00e1t\uff1f");
         } else {
            GameScreen.confirmPending = false;
            this.tryEscape();
         }
      } else if(command.equals("Tuy\u1ec7t\u00a0k\u1ef9\u00a0t\u1ea5n\u00a0c\u00f4ng")) {
         if(this.battle.playerActor.skillCount <= 0) {
            GameScreen.queueDialog("Hi\u1ec7n\u00a0t\u1ea1i\u00a0t\u1ea1m\u00a0kh\u00f4ng\u00a0c\u00f3\u00a0tuy\u1ec7t\u00a0k\u1ef9", null);
         } else {
            this.openSkillList();
         }
      } else if(command.equals("H\u00e0nh\u00a0trang\u00a0v\u1eadt\u00a0ph\u1ea9m")) {
         capturing = false;
         this.battle.openItemBag();
      } else if(command.equals("Tr\u1ea1ng\u00a0th\u00e1i\u00a0nh\u00e2n\u00a0v\u1eadt")) {
         this.battle.openDetailView(this.battle.playerActor);
      } else if(command.equals("Thay\u00a0th\u1ebf\u00a0chi\u1ebfn\u00a0s\u0129")) {
         this.openSwapList();
      } else if(command.equals("Thu\u00a0ph\u1ee5c")) {
         capturing = true;
         this.openSelectTarget(2, true);
      }

   }

   /**
    * Keys during target selection work on the formation chosen by enemySide. On select, the chosen
    * fighter is put into battle.enemyActor even when it is an ally, and the steps that follow read
    * the target from there.
    */
   void handleTargetKey(int key) {
      Fighter[] formation;
      if(this.battle.enemySide) {
         formation = this.battle.enemyFormation;
      } else {
         formation = this.battle.playerFormation;
      }

      switch(key) {
      case -7:
         GameScreen.returnToPrevious();
         break;
      case -6:
      case -5:
      case 53:
         this.battle.enemyActor = formation[this.battle.targetSlot];
         switch(this.battle.lastAction) {
         case 0:
            GameScreen.returnToPrevious();
            this.queueAction(0, this.battle.enemySide);
            break;
         case 1:
            this.useSkill();
            break;
         case 2: {
            // Capture is refused for charType 30 to 36, for charType 37 and above except 45 and
            // 46, and for targets at 30 percent of maxHpCap or more. For example, with maxHpCap
            // 200 the limit is 60, so HP 59 passes.
            if(this.battle.enemyActor.charType >= 30 && this.battle.enemyActor.charType <= 36) {
               GameScreen.queueDialog("Nh\u00e2n\u00a0v\u1eadt\u00a0c\u1ed1t\u00a0truy\u1ec7n\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0d\u1ee5\u00a0d\u1ed7\uff01", null);
               break;
            }

            if(this.battle.enemyActor.charType >= 37 && this.battle.enemyActor.charType != 45 && this.battle.enemyActor.charType != 46) {
               GameScreen.queueDialog("Kh\u00f4ng\u00a0th\u1ec3\u00a0d\u1ee5d\u1ed7\u00a0sinh\u00a0v\u1eadt\u00a0n\u00e0y\uff01", null);
               break;
            }

            if(this.battle.enemyActor.hp >= this.battle.enemyActor.maxHpCap * 3 / 10) {
               GameScreen.queueDialog("Th\u1ec3\u00a0l\u1ef1c\u00a0cao\u00a0h\u01a1n\u00a030%\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0d\u1ee5d\u1ed7", null);
               break;
            }

            // Capture opens the item bag on category 3 and, when that category has items, jumps
            // into its item list at the first entry.
            this.battle.openItemBag();
            this.battle.shopScreen.cursor = 3;
            Vector items = GameScreen.getInventory(this.battle.shopScreen.categoryIds[this.battle.shopScreen.cursor]);
            if(items != null && items.size() > 0) {
               this.battle.shopScreen.subState = 1;
               this.battle.shopScreen.itemIndex = 0;
               break;
            }

            return;
         }
         }
         break;
      case -2:
      case 56:
         // Down and up cycle targetSlot within one side and skip empty slots, wrapping at
         // slotsPerSide.
         ++this.battle.targetSlot;
         if(this.battle.targetSlot >= GameScreen.slotsPerSide) {
            this.battle.targetSlot = 0;
         }

         while(formation[this.battle.targetSlot] == null) {
            ++this.battle.targetSlot;
            if(this.battle.targetSlot >= GameScreen.slotsPerSide) {
               this.battle.targetSlot = 0;
            }
         }
         break;
      case -1:
      case 50:
         --this.battle.targetSlot;
         if(this.battle.targetSlot < 0) {
            this.battle.targetSlot = GameScreen.slotsPerSide - 1;
         }

         while(formation[this.battle.targetSlot] == null) {
            --this.battle.targetSlot;
            if(this.battle.targetSlot < 0) {
               this.battle.targetSlot = GameScreen.slotsPerSide - 1;
            }
         }
      }

   }

   /**
    * Fills the pending command: kind 0 stores the attack target's enemy slot; kind 1 stores the
    * skill index and side and the target's slot on that side. The actor is marked finished and the
    * command is appended. A fresh ItemSlot replaces the pending one. The command phase then
    * reopens, which clears the actors that were already copied into the command, and processQueue
    * runs it if nobody else still needs orders.
    */
   public void queueAction(int kind, boolean targetsEnemy) {
      if(kind == 0) {
         this.battle.pendingCommand.targetIndex = this.battle.indexOfActor(this.battle.enemyActor, false);
      } else if(kind == 1) {
         this.battle.pendingCommand.skillIndex = this.battle.listIndex;
         this.battle.pendingCommand.targetsEnemy = targetsEnemy;
         if(targetsEnemy) {
            this.battle.pendingCommand.targetIndex = this.battle.indexOfActor(this.battle.enemyActor, false);
         } else {
            this.battle.pendingCommand.targetIndex = this.battle.indexOfActor(this.battle.enemyActor, true);
         }
      }

      this.battle.pendingCommand.isGroupSkill = false;
      this.battle.pendingCommand.kind = kind;
      this.battle.pendingCommand.actor = this.battle.playerActor;
      this.battle.pendingCommand.actorIndex = this.battle.indexOfActor(this.battle.playerActor, true);
      this.battle.playerActor.finished = true;
      this.battle.enemyActor = null;
      this.battle.commandQueue.addElement(this.battle.pendingCommand);
      this.battle.pendingCommand = new ItemSlot();
      this.enterBattleMenu();
      this.processQueue();
   }

   /**
    * Waits until every player has a command, then runs only the head of commandQueue. updateState
    * calls this again whenever actionQueue empties, so the commands run one after another in the
    * order they were given. A target slot emptied in the meantime is retargeted to the first
    * filled slot on that side.
    */
   public void processQueue() {
      if(this.battle.commandQueue.size() > 0) {
         if(this.nextActiveIndex(this.battle.playerFormation) == -1) {
            ItemSlot command = (ItemSlot)this.battle.commandQueue.elementAt(0);
            this.battle.commandQueue.removeElementAt(0);
            // Group skills hit every fighter present on the chosen side at this moment. The skill
            // id and level come from skillTable[skillIndex][0] and [1]. MP is spent after the
            // action is queued and cannot drop below 0.
            if(command.isGroupSkill) {
               this.battle.skillTargets = this.collectFighters(command.targetsEnemy);
               this.battle.enemySide = command.targetsEnemy;
               this.battle.playerActor = command.actor;
               this.queuePlayerSkill(command.actor.skillTable[command.skillIndex][0], command.actor.skillTable[command.skillIndex][1], command.actor, this.battle.skillTargets);
               this.spendMp(command.actor, WaveController.getSkillMp(command.actor.skillTable[command.skillIndex][0], this.battle));
               // Right after queueAction the phase is 1, so setNextState first slides the panel
               // out through phase 9; when called from updateState the phase is already 2 and is
               // set at once.
               this.setNextState(2);
            } else if(command.kind == 0) {
               this.battle.playerActor = command.actor;
               if(this.battle.enemyFormation[command.targetIndex] == null) {
                  for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
                     if(this.battle.enemyFormation[slot] != null) {
                        command.targetIndex = slot;
                        break;
                     }
                  }
               }

               this.battle.enemyActor = this.battle.enemyFormation[command.targetIndex];
               this.setNextState(2);
               this.resolveTurn();
            } else if(command.kind == 1) {
               this.battle.playerActor = command.actor;
               this.battle.enemySide = command.targetsEnemy;
               this.battle.skillTargets = new Fighter[1];
               if(command.targetsEnemy) {
                  if(this.battle.enemyFormation[command.targetIndex] == null) {
                     for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
                        if(this.battle.enemyFormation[slot] != null) {
                           command.targetIndex = slot;
                           break;
                        }
                     }
                  }

                  this.battle.enemyActor = this.battle.enemyFormation[command.targetIndex];
                  this.battle.skillTargets[0] = this.battle.enemyFormation[command.targetIndex];
               } else {
                  if(this.battle.playerFormation[command.targetIndex] == null) {
                     for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
                        if(this.battle.playerFormation[slot] != null) {
                           command.targetIndex = slot;
                           break;
                        }
                     }
                  }

                  this.battle.enemyActor = this.battle.playerFormation[command.targetIndex];
                  this.battle.skillTargets[0] = this.battle.playerFormation[command.targetIndex];
               }

               this.queuePlayerSkill(command.actor.skillTable[command.skillIndex][0], command.actor.skillTable[command.skillIndex][1], command.actor, this.battle.skillTargets);
               this.spendMp(command.actor, WaveController.getSkillMp(command.actor.skillTable[command.skillIndex][0], this.battle));
               this.setNextState(2);
            }

         }
      }
   }

   /**
    * Capture odds: a base of 30 gets +16, +32 or +48 for item ids 308, 309 and 310, each minus
    * difficulty * 16, then +30. It loses HP% / 10 * 3. For example, id 309 with difficulty 1 gives
    * 76; HP 50 of 200 is 25 percent, which costs 6, leaving 70. Results are clamped to 2..98.
    * Targets above level 50 with more than two thirds of their HP get 3. Other item ids add no
    * bonus and no difficulty penalty.
    */
   public boolean captureRoll(Action action, Fighter target) {
      int chance = 30;
      int difficulty = Fighter.getDifficulty(target.charType, this.battle);
      switch(action.id) {
      case 308:
         chance += 16;
         chance -= difficulty * 16;
         break;
      case 309:
         chance += 32;
         chance -= difficulty * 16;
         break;
      case 310:
         chance += 48;
         chance -= difficulty * 16;
      }

      chance += 30;
      int successChance = chance - target.hp * 100 / target.maxHpCap / 10 * 3;
      if(successChance <= 0) {
         successChance = 2;
      } else if(successChance >= 100) {
         successChance = 98;
      }

      if(target.level > 50 && target.hp > target.maxHpCap / 3 * 2) {
         successChance = 3;
      }

      // Success when the roll is less than or equal to the computed chance.
      return Gfx.randomInt(GameScreen.random, 100) <= successChance?true:false;
   }

   /**
    * Opens the swap list (gameState 17) at the first entry, and only when the party has members;
    * otherwise nothing changes.
    */
   void openSwapList() {
      if(this.battle.party.size() > 0) {
         this.battle.listIndex = 0;
         GameScreen.stateStack.addElement(String.valueOf(GameScreen.gameState).concat("@0"));
         GameScreen.gameState = 17;
      }

   }

   /**
    * Uses cursorSlot as a menu index: 0 attacks through startSlideOut and resolveTurn, 1 skills, 2
    * items, 3 swap, 4 escape with confirmation, and 5 the item bag opened on category 1, entering
    * its item list when that category is not empty.
    */
   void menuAction() {
      switch(this.battle.cursorSlot) {
      case 0:
         this.startSlideOut();
         this.resolveTurn();
         break;
      case 1:
         if(this.battle.playerActor.skillCount <= 0) {
            GameScreen.queueDialog("Hi\u1ec7n\u00a0t\u1ea1i\u00a0t\u1ea1m\u00a0kh\u00f4ng\u00a0c\u00f3\u00a0tuy\u1ec7t\u00a0k\u1ef9", null);
         } else {
            this.openSkillList();
         }
         break;
      case 2:
         this.battle.openItemBag();
         break;
      case 3:
         this.openSwapList();
         break;
      case 4:
         if(!GameScreen.confirmPending) {
            GameScreen.askConfirm("C\u00f3\u00a0ch\u1eafc\u00a0ch\u1eafn\u00a0t\u1ea9u\u00a0tho\u00e1t\uff1f");
         } else {
            GameScreen.confirmPending = false;
            this.tryEscape();
         }
         break;
      case 5: {
         this.battle.openItemBag();
         this.battle.shopScreen.cursor = 1;
         Vector items = GameScreen.getInventory(this.battle.shopScreen.categoryIds[this.battle.shopScreen.cursor]);
         if(items != null && items.size() > 0) {
            this.battle.shopScreen.subState = 1;
            this.battle.shopScreen.itemIndex = 0;
            break;
         }

         return;
      }
      }

   }

   /**
    * Opens the options for the party member at listIndex (gameState 18, first option). Members
    * that pass isSelectable get three options starting with the field-swap option; the others get
    * only the detail and cancel options. executeOption matches these same texts.
    */
   void openSwapOptions() {
      GameScreen.stateStack.addElement(String.valueOf(GameScreen.gameState).concat("@0"));
      GameScreen.gameState = 18;
      GameScreen.subIndex = 0;
      if(this.battle.isSelectable((Fighter)this.battle.party.elementAt(this.battle.listIndex))) {
         this.battle.menuItems = new String[3];
         this.battle.menuItems[0] = "Thay\u00a0\u0111\u1ed5i\u00a0xu\u1ea5t\u00a0tr\u1eadn";
         this.battle.menuItems[1] = "Thu\u1ed9c\u00a0t\u00ednh\u00a0tr\u1ea1ng\u00a0th\u00e1i";
         this.battle.menuItems[2] = "H\u1ee7y";
      } else {
         this.battle.menuItems = new String[2];
         this.battle.menuItems[0] = "Thu\u1ed9c\u00a0t\u00ednh\u00a0tr\u1ea1ng\u00a0th\u00e1i";
         this.battle.menuItems[1] = "H\u1ee7y";
      }

   }

   /**
    * Clearing wrappedLines makes the skill screen rewrap the description; gameState 19 is the
    * skill list that handleCommandKey drives.
    */
   void openSkillList() {
      this.battle.listIndex = 0;
      GameScreen.stateStack.addElement(String.valueOf(GameScreen.gameState).concat("@0"));
      MainMenuScreen.wrappedLines = null;
      GameScreen.gameState = 19;
   }

   /**
    * Classes 1 to 4 form a cycle: 1 beats 3, 3 beats 4, 4 beats 2 and 2 beats 1. The reverse of
    * each pair gives -1, and everything else gives 0, including the same class, 1 against 4, 2
    * against 3 and unknown values.
    */
   int elementAdvantage(int attacker, int defender) {
      if(attacker == 1 && defender == 3) {
         return 1;
      } else if(attacker == 3 && defender == 1) {
         return -1;
      } else if(attacker == 3 && defender == 4) {
         return 1;
      } else if(attacker == 4 && defender == 3) {
         return -1;
      } else if(attacker == 4 && defender == 2) {
         return 1;
      } else if(attacker == 2 && defender == 4) {
         return -1;
      } else if(attacker == 2 && defender == 1) {
         return 1;
      } else {
         return attacker == 1 && defender == 2?-1:0;
      }
   }

   int computeDamage(int attack, int defense, int luck, int speed, int mag, int attackerClass, int targetAttack, int targetDefense, int targetLuck, int targetSpeed, int targetMag, int targetClass, int skillId, int skillLevel) {
      // The arguments are passed as (target, attacker), so 1 means the defender's class beats the
      // attacker's and its defence grows by a third; -1 shrinks it by a third. For example,
      // defence 60 becomes 80 or 40.
      int advantage = this.elementAdvantage(targetClass, attackerClass);
      int guard = targetDefense;
      if(advantage == 1) {
         guard += guard / 3;
      } else if(advantage == -1) {
         guard -= guard / 3;
      }

      int base;
      // Only skill ids 24, 25, 47 and 48 use attack against guard; every other skill uses the
      // caster's mag value as its offensive stat.
      if(skillId != 24 && skillId != 25 && skillId != 47 && skillId != 48) {
         base = mag - guard;
      } else {
         base = attack - guard;
      }

      // A weak base (below 40) gives 30 plus a roll up to 30 no matter the stats; otherwise base
      // plus a roll up to base / 3.
      int damage;
      if(base < 40) {
         int minimum = 30;
         damage = minimum + Gfx.randomInt(GameScreen.random, minimum);
      } else {
         damage = base + Gfx.randomInt(GameScreen.random, base / 3);
      }

      // Skill bonus is power times level, applied in tenths of tenths. For example, damage 100
      // with power 5 and level 2 gives a bonus of 10, and 100 + 100 / 10 * 10 / 10 = 110.
      int bonus = WaveController.getSkillPower(skillId, this.battle) * skillLevel;
      return damage + damage / 10 * bonus / 10;
   }

   /**
    * Plain-attack roll returning {damage, critical flag}. A dodge leaves the flag 0 and sets
    * damage to either a roll up to 15 or 0. A base below 20 gives 20 plus a roll up to 20 with no
    * critical.
    */
   int[] rollHit(int attack, int defense, int luck, int speed, int mag, int attackerClass, int targetAttack, int targetDefense, int targetLuck, int targetSpeed, int targetMag, int targetClass) {
      int[] result = new int[2];
      // Dodge applies only when the target's luck exceeds the attacker's luck, and it is capped
      // at 50 percent. When the gap is zero or negative, the value 3 is assigned but never rolled,
      // so no dodge happens at all.
      int dodgeChance = targetLuck - luck;
      if(dodgeChance <= 0) {
         dodgeChance = 3;
      } else {
         if(dodgeChance >= 50) {
            dodgeChance = 50;
         }

         if(Gfx.randomInt(GameScreen.random, 100) <= dodgeChance) {
            if(Gfx.randomInt(GameScreen.random, 2) == 0) {
               result[0] = Gfx.randomInt(GameScreen.random, 15);
            } else {
               result[0] = 0;
            }

            return result;
         }
      }

      int advantage = this.elementAdvantage(targetClass, attackerClass);
      int guard = targetDefense;
      if(advantage == 1) {
         guard += guard / 3;
      } else if(advantage == -1) {
         guard -= guard / 3;
      }

      int base = attack - guard;
      if(base < 20) {
         int minimum = 20;
         result[0] = minimum + Gfx.randomInt(GameScreen.random, minimum);
         return result;
      } else {
         // A critical chance equal to the speed gap, clamped to 10..60, doubles the damage. For
         // example, attack 100 against guard 40 gives base 60, so 60 up to 79 before doubling.
         int damage = base + Gfx.randomInt(GameScreen.random, base / 3);
         int speedGap = speed - targetSpeed;
         int critChance = speedGap;
         if(speedGap < 10) {
            critChance = 10;
         } else if(speedGap > 60) {
            critChance = 60;
         }

         if(Gfx.randomInt(GameScreen.random, 100) <= critChance) {
            damage *= 2;
            result[1] = 1;
         }

         result[0] = damage;
         return result;
      }
   }

   /**
    * Always queues a type 7 withdrawal for the fighter and looks for an idle reserve on its side.
    * The reserve is attached as the target only when one is found, and the return value tells
    * whether it was.
    */
   boolean queueWithdrawal(int side, Fighter fighter) {
      QueuedAction action = new QueuedAction();
      if(side == -1) {
         Fighter replacement = this.battle.findIdleUnit(this.battle.party, this.battle.playerFormation, this.battle.actionQueue);
         action.type = 7;
         action.side = side;
         action.skillId = -1;
         action.skillLevel = -1;
         action.actor = fighter;
         this.battle.actionQueue.addElement(action);
         if(replacement != null) {
            action.target = replacement;
            return true;
         } else {
            return false;
         }
      } else {
         Fighter replacement = this.battle.findIdleUnit(this.battle.enemies, this.battle.enemyFormation, this.battle.actionQueue);
         action.type = 7;
         action.side = side;
         action.skillId = -1;
         action.skillLevel = -1;
         action.actor = fighter;
         this.battle.actionQueue.addElement(action);
         if(replacement != null) {
            action.target = replacement;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Select keys clear canvas.lastKey; all other keys do nothing.
    */
   void releaseSelectKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case 53:
         this.canvas.lastKey = 0;
      default:
      }
   }

   /**
    * Enters the capture state (34) with lureProgress at 100. repaint plus serviceRepaints, which
    * in MIDP waits for the pending paint, draws that state before the dialog is queued and the
    * panel slide starts.
    */
   void startCapture(boolean caught) {
      this.battle.lureProgress = 100;
      this.battle.lureCaught = caught;
      GameScreen.gameState = 34;
      this.canvas.repaint();
      this.canvas.serviceRepaints();
      GameScreen.queueDialog("B\u1eaft\u00a0\u0111\u1ea7u\u00a0d\u1ee5d\u1ed7", null);
      this.startSlideOut();
   }

   void returnToBattle() {
      GameScreen.gameState = 16;
   }

   /**
    * Evolves playerActor into the next charType at level 1 and recomputes its experience threshold
    * for that level. The old sprite is released after the type has changed. playerActor is
    * cleared, and the message is built from the old and new monster names.
    */
   void completeEvolution() {
      GameScreen.returnToPrevious();
      int oldType = this.battle.playerActor.charType;
      int newType = oldType + 1;
      this.battle.playerActor.charType = newType;
      this.battle.playerActor.level = 1;
      this.battle.playerActor.expToNext = this.battle.experienceForLevel(this.battle.playerActor, this.battle.playerActor.level);
      this.battle.promoteTo(newType);
      Fighter.releaseMonsterImage(oldType);
      this.battle.playerActor = null;
      System.gc();
      GameScreen.queueDialog(String.valueOf((new StringBuffer(String.valueOf(Fighter.getMonsterName(oldType, this.battle)))).append("\u00a0\u0110\u00e3\u00a0ti\u1ebfn\u00a0h\u00f3a\u00a0th\u00e0nh\u00a0").append(Fighter.getMonsterName(newType, this.battle))), null);
   }

   /**
    * Counts one step per call; the call that takes evolveCounter from 99 to 100 completes the
    * evolution.
    */
   void tickEvolution() {
      ++this.battle.evolveCounter;
      if(this.battle.evolveCounter > 99) {
         this.completeEvolution();
      }

   }

   /**
    * Keeps one {party index, total} entry per fighter in experienceGains and adds repeated gains
    * to it. A fighter not found in party gets index -1, and all such fighters share that entry.
    */
   void addExperience(Fighter fighter, int amount) {
      int size = this.battle.experienceGains.size();
      // Experience is kept per index in party; repeated gains for the same fighter are
      // added to one entry.
      int actorIndex = this.battle.party.indexOf(fighter);

      for(int index = 0; index < size; ++index) {
         int[] entry = (int[])this.battle.experienceGains.elementAt(index);
         if(entry[0] == actorIndex) {
            entry[1] += amount;
            return;
         }
      }

      this.battle.experienceGains.addElement(new int[]{actorIndex, amount});
   }

   /**
    * Rolls the acting player's plain attack on enemyActor, queues it as type 1 with negative
    * value, and credits experience for the hit. The action is returned so resolveTurn can predict
    * the target's remaining HP.
    */
   QueuedAction queueAttack(int targetHp, int targetAttack, int targetDefense, int targetLuck, int targetSpeed, int targetMag, int targetClass) {
      int attack = this.battle.playerActor.attack;
      int defense = this.battle.playerActor.defense;
      int luck = this.battle.playerActor.luck;
      int mag = this.battle.playerActor.mag;
      int[] hit = this.rollHit(attack, defense, luck, this.battle.playerActor.speed, mag, Fighter.getUnitClass(this.battle.playerActor.charType, this.battle), targetAttack, targetDefense, targetLuck, targetSpeed, targetMag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle));
      // Defender skills 49 and 50 are rolled separately, at 20 and 70 percent; either one replaces
      // the hit with 1 damage and no critical. The first only adds a battle line, while the second
      // opens a dialog.
      if(Fighter.hasSkill(this.battle.enemyActor, 49) && Gfx.randomInt(GameScreen.random, 100) < 20) {
         hit[1] = 0;
         hit[0] = 1;
         this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(this.battle.enemyActor, true)).concat("S\u1eed\u00a0d\u1ee5ng\u00a0H\u01b0\u00a0Th\u1ef1c\u00a0Thu\u1eadt\u00a0b\u1ecf\u00a0qua\u00a0t\u1ea5n\u00a0c\u00f4ng\u00a0v\u1eadt\u00a0l\u00fd"));
      }

      if(Fighter.hasSkill(this.battle.enemyActor, 50) && Gfx.randomInt(GameScreen.random, 100) < 70) {
         hit[1] = 0;
         hit[0] = 1;
         GameScreen.queueDialog(String.valueOf(this.battle.getFighterName(this.battle.enemyActor, true)).concat("S\u1eed\u00a0d\u1ee5ng\u00a0Huy\u1ec5n\u00a0Th\u1ec3\u00a0Thu\u1eadt\u00a0b\u1ecf\u00a0qua\u00a0t\u1ea5n\u00a0c\u00f4ng\u00a0v\u1eadt\u00a0l\u00fd"), null);
      }

      QueuedAction action = new QueuedAction();
      action.type = 1;
      action.critical = hit[1] != 0;
      action.side = -1;
      action.value = -1 * hit[0];
      action.skillId = -1;
      action.skillLevel = -1;
      action.actor = this.battle.playerActor;
      this.battle.actionQueue.addElement(action);
      this.addExperience(this.battle.playerActor, this.battle.experienceForHit(this.battle.playerActor, hit[0], this.battle.enemyActor));
      return action;
   }

   /**
    * Returns the non-null fighters of one side in slot order; alive is not checked. The array is
    * sized to the count found, so it may be empty.
    */
   Fighter[] collectFighters(boolean enemies) {
      if(enemies) {
         Vector found = new Vector();

         for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
            if(this.battle.enemyFormation[slot] != null) {
               found.addElement(this.battle.enemyFormation[slot]);
            }
         }

         int size = found.size();
         Fighter[] result = new Fighter[size];

         for(int index = 0; index < size; ++index) {
            result[index] = (Fighter)found.elementAt(index);
         }

         found.removeAllElements();
         return result;
      } else {
         Vector found = new Vector();

         for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
            if(this.battle.playerFormation[slot] != null) {
               found.addElement(this.battle.playerFormation[slot]);
            }
         }

         int size = found.size();
         Fighter[] result = new Fighter[size];

         for(int index = 0; index < size; ++index) {
            result[index] = (Fighter)found.elementAt(index);
         }

         found.removeAllElements();
         return result;
      }
   }

   /**
    * Builds and queues the acting enemy's move against battle.playerActor: a plain attack or one
    * of its skills, with targets and effects filled in by skill type and target mode. A mode not
    * listed under a type adds nothing to actionQueue, and the action returned keeps its defaults.
    */
   QueuedAction queueEnemyAction(int targetHp, int targetAttack, int targetDefense, int targetLuck, int targetSpeed, int targetMag, int targetClass) {
      int attack = this.battle.enemyActor.attack;
      int defense = this.battle.enemyActor.defense;
      int luck = this.battle.enemyActor.luck;
      int speed = this.battle.enemyActor.speed;
      int mag = this.battle.enemyActor.mag;
      QueuedAction action = new QueuedAction();
      // damage stays 0 for an all-allies heal and for status skills whose power is 0, so those
      // actions carry zero amounts.
      int damage = 0;
      // The enemy AI chooses a plain attack with chance 50 + (attack - mag)/5, clamped to
      // 20..75. The roll adds 1 and uses a strict <, so the real odds are one lower than the
      // clamped value.
      int attackChance = 50 + (attack - mag) / 5;
      if(attackChance < 20) {
         attackChance = 20;
      } else if(attackChance > 75) {
         attackChance = 75;
      }

      boolean useAttack;
      if(Gfx.randomInt(GameScreen.random, 100) + 1 < attackChance) {
         useAttack = true;
      } else {
         useAttack = false;
      }

      if(this.battle.enemyActor.skillCount <= 0) {
         useAttack = true;
      }

      // The skill is drawn uniformly from the first skillCount rows. Ids 49 to 58 switch the enemy
      // to a plain attack; handleCommandKey refuses the same range for players.
      int skillSlot = 0;
      if(!useAttack) {
         if(this.battle.enemyActor.skillCount > 0) {
            skillSlot = Gfx.randomInt(GameScreen.random, this.battle.enemyActor.skillCount);
            if(this.battle.enemyActor.skillTable[skillSlot][0] >= 49 && this.battle.enemyActor.skillTable[skillSlot][0] <= 58) {
               useAttack = true;
            }
         } else {
            // This branch is unreachable, because a skillCount of zero or less already forced
            // useAttack above.
            useAttack = true;
         }
      }

      if(useAttack) {
         // On the enemy's turn the roles swap: the enemy in battle.enemyActor attacks and
         // battle.playerActor is the player target, so class arguments come from those two
         // fighters.
         int[] hit = this.rollHit(attack, defense, luck, speed, mag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle), targetAttack, targetDefense, targetLuck, targetSpeed, targetMag, Fighter.getUnitClass(this.battle.playerActor.charType, this.battle));
         if(Fighter.hasSkill(this.battle.playerActor, 49) && Gfx.randomInt(GameScreen.random, 100) < 20) {
            hit[1] = 0;
            hit[0] = 1;
            this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(this.battle.playerActor, true)).concat("S\u1eed\u00a0d\u1ee5ng\u00a0H\u01b0\u00a0Th\u1ef1c\u00a0Thu\u1eadt\u00a0b\u1ecf\u00a0qua\u00a0t\u1ea5n\u00a0c\u00f4ng\u00a0v\u1eadt\u00a0l\u00fd"));
         }

         // Skill 50 on the defender turns the hit into 1 damage 70 percent of the time, as in
         // queueAttack.
         if(Fighter.hasSkill(this.battle.playerActor, 50) && Gfx.randomInt(GameScreen.random, 100) < 70) {
            hit[1] = 0;
            hit[0] = 1;
            GameScreen.queueDialog(String.valueOf(this.battle.getFighterName(this.battle.playerActor, true)).concat("S\u1eed\u00a0d\u1ee5ng\u00a0Huy\u1ec5n\u00a0Th\u1ec3\u00a0Thu\u1eadt\u00a0b\u1ecf\u00a0qua\u00a0t\u1ea5n\u00a0c\u00f4ng\u00a0v\u1eadt\u00a0l\u00fd"), null);
         }

         action.critical = hit[1] != 0;
         action.type = 1;
         action.side = 1;
         action.value = -1 * hit[0];
         action.skillId = -1;
         action.skillLevel = -1;
         action.actor = this.battle.enemyActor;
         this.battle.actionQueue.addElement(action);
      } else {
         int skillId = this.battle.enemyActor.skillTable[skillSlot][0];
         int targetMode = WaveController.getSkillTargetMode(skillId, this.battle);
         int category = WaveController.getSkillType(skillId, this.battle);
         // The outer switch picks by the skill's type and the inner one by target mode: 0 the
         // single player target, 1 all players, 2 the lowest-HP enemy, 3 all enemies.
         switch(category) {
         case StatusEffect.TYPE_DAMAGE:
            switch(targetMode) {
            // Single-target damage: value, the one amount, and the effect's amount and percent all
            // hold the same negative damage.
            case 0: {
               int skillDamage = this.computeDamage(attack, defense, luck, speed, mag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle), targetAttack, targetDefense, targetLuck, targetSpeed, targetMag, targetClass, this.battle.enemyActor.skillTable[skillSlot][0], this.battle.enemyActor.skillTable[skillSlot][1]);
               this.battle.skillTargets = new Fighter[1];
               this.battle.skillTargets[0] = this.battle.playerActor;
               action.type = 6;
               action.side = 1;
               action.value = skillDamage;
               action.amounts = new int[]{-1 * skillDamage};
               StatusEffect[] effects = new StatusEffect[1];
               StatusEffect effect = new StatusEffect();
               effect.amount = -1 * skillDamage;
               effect.percent = -1 * skillDamage;
               effect.effectType = category;
               effects[0] = effect;
               action.effects = effects;
               action.skillId = this.battle.enemyActor.skillTable[skillSlot][0];
               action.skillLevel = this.battle.enemyActor.skillTable[skillSlot][1];
               action.actor = this.battle.enemyActor;
               this.battle.actionQueue.addElement(action);
               return action;
            }
            // Every player present takes its own damage, computed with its own stats and class.
            case 1: {
               this.battle.skillTargets = this.collectFighters(false);
               int[] amounts = new int[this.battle.skillTargets.length];
               StatusEffect[] effects = new StatusEffect[this.battle.skillTargets.length];

               for(int index = 0; index < this.battle.skillTargets.length; ++index) {
                  int skillDamage = this.computeDamage(attack, defense, luck, speed, mag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle), this.battle.skillTargets[index].attack, this.battle.skillTargets[index].defense, this.battle.skillTargets[index].luck, this.battle.skillTargets[index].speed, this.battle.skillTargets[index].mag, Fighter.getUnitClass(this.battle.skillTargets[index].charType, this.battle), this.battle.enemyActor.skillTable[skillSlot][0], this.battle.enemyActor.skillTable[skillSlot][1]);
                  amounts[index] = -1 * skillDamage;
                  StatusEffect effect = new StatusEffect();
                  effect.effectType = category;
                  effect.amount = -1 * skillDamage;
                  effect.percent = -1 * skillDamage;
                  effects[index] = effect;
               }

               action.type = 6;
               action.side = 1;
               action.amounts = amounts;
               action.effects = effects;
               action.skillId = this.battle.enemyActor.skillTable[skillSlot][0];
               action.skillLevel = this.battle.enemyActor.skillTable[skillSlot][1];
               action.actor = this.battle.enemyActor;
               this.battle.actionQueue.addElement(action);
               break;
            }
            }
            break;
         case StatusEffect.TYPE_HEAL:
            switch(targetMode) {
            // Heals the lowest-HP enemy by maxHpCap / 10 * range / 10 * level. For example, 300,
            // range 20 and level 2 give 30 * 20 / 10 * 2 = 120.
            case 2: {
               this.battle.skillTargets = new Fighter[1];
               this.battle.skillTargets[0] = this.weakest(this.battle.enemyFormation);
               StatusEffect[] effects = new StatusEffect[1];
               StatusEffect effect = new StatusEffect();
               effect.percent = this.battle.skillTargets[0].maxHpCap / 10 * WaveController.getSkillRange(this.battle.enemyActor.skillTable[skillSlot][0], this.battle) / 10 * this.battle.enemyActor.skillTable[skillSlot][1];
               effect.amount = effect.percent;
               effect.effectType = category;
               effects[0] = effect;
               action.amounts = new int[]{effect.percent};
               action.effects = effects;
               action.type = 6;
               action.side = 1;
               action.skillId = this.battle.enemyActor.skillTable[skillSlot][0];
               action.skillLevel = this.battle.enemyActor.skillTable[skillSlot][1];
               action.actor = this.battle.enemyActor;
               this.battle.actionQueue.addElement(action);
               break;
            }
            // For the group heal, the amounts stay 0 and each effect's amount uses the heal
            // formula, while percent is then overwritten with 100.
            case 3: {
               this.battle.skillTargets = this.collectFighters(true);
               int[] amounts = new int[this.battle.skillTargets.length];
               StatusEffect[] effects = new StatusEffect[this.battle.skillTargets.length];

               for(int index = 0; index < this.battle.skillTargets.length; ++index) {
                  amounts[index] = damage;
                  StatusEffect effect = new StatusEffect();
                  effect.effectType = category;
                  effect.percent = this.battle.skillTargets[index].maxHpCap / 10 * WaveController.getSkillRange(this.battle.enemyActor.skillTable[skillSlot][0], this.battle) / 10 * this.battle.enemyActor.skillTable[skillSlot][1];
                  effect.amount = effect.percent;
                  effects[index] = effect;
                  effects[index].percent = 100;
               }

               action.type = 6;
               action.side = 1;
               action.amounts = amounts;
               action.effects = effects;
               action.skillId = this.battle.enemyActor.skillTable[skillSlot][0];
               action.skillLevel = this.battle.enemyActor.skillTable[skillSlot][1];
               action.actor = this.battle.enemyActor;
               this.battle.actionQueue.addElement(action);
               break;
            }
            }
            break;
         case StatusEffect.TYPE_HYPNOTIZE:
         case StatusEffect.TYPE_POISON:
         case StatusEffect.TYPE_FREEZE:
         case StatusEffect.TYPE_BURN:
         case StatusEffect.TYPE_CURE:
         case StatusEffect.TYPE_REMOVE_SLEEP:
         case StatusEffect.TYPE_REMOVE_POISON:
         case StatusEffect.TYPE_REMOVE_FREEZE:
         case StatusEffect.TYPE_REMOVE_BURN:
         case StatusEffect.TYPE_POWER_UP:
         case StatusEffect.TYPE_DEFENSE_UP:
         case StatusEffect.TYPE_LUCK_UP:
         case StatusEffect.TYPE_POWER_DOWN:
         case StatusEffect.TYPE_DEFENSE_DOWN:
         case StatusEffect.TYPE_LUCK_DOWN:
         case StatusEffect.TYPE_SPEED_UP:
         case StatusEffect.TYPE_SPEED_DOWN:
         case StatusEffect.TYPE_TECHNIQUE_UP:
         case StatusEffect.TYPE_TECHNIQUE_DOWN:
         case StatusEffect.TYPE_MAGIC_DOWN:
            // Status skills: percent takes the skill range, rounds the skill's duration, and the
            // effect lands when a roll is at most the skill's chance. Damage is added only when
            // the skill has power above 0.
            switch(targetMode) {
            case 0: {
               this.battle.skillTargets = new Fighter[1];
               this.battle.skillTargets[0] = this.battle.playerActor;
               action.type = 6;
               action.side = 1;
               if(WaveController.getSkillPower(this.battle.enemyActor.skillTable[skillSlot][0], this.battle) > 0) {
                  damage = this.computeDamage(attack, defense, luck, speed, mag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle), targetAttack, targetDefense, targetLuck, targetSpeed, targetMag, targetClass, this.battle.enemyActor.skillTable[skillSlot][0], this.battle.enemyActor.skillTable[skillSlot][1]);
               }

               action.value = -1 * damage;
               action.amounts = new int[]{-1 * damage};
               StatusEffect[] effects = new StatusEffect[1];
               StatusEffect effect = new StatusEffect();
               effect.amount = action.value;
               effect.percent = WaveController.getSkillRange(this.battle.enemyActor.skillTable[skillSlot][0], this.battle);
               effect.effectType = category;
               effect.rounds = WaveController.getSkillRounds(this.battle.enemyActor.skillTable[skillSlot][0], this.battle);
               int chance = WaveController.getSkillChance(this.battle.enemyActor.skillTable[skillSlot][0], this.battle);
               if(Gfx.randomInt(GameScreen.random, 100) <= chance) {
                  effect.active = true;
               } else {
                  effect.active = false;
               }

               // A status that lands is still cancelled when the target cannot take this category,
               // so both the chance roll and canTakeStatus must pass.
               if(effect.active && !Fighter.canTakeStatus(this.battle.skillTargets[0], category)) {
                  effect.active = false;
               }

               effects[0] = effect;
               action.effects = effects;
               action.skillId = this.battle.enemyActor.skillTable[skillSlot][0];
               action.skillLevel = this.battle.enemyActor.skillTable[skillSlot][1];
               action.actor = this.battle.enemyActor;
               this.battle.actionQueue.addElement(action);
               return action;
            }
            case 1: {
               this.battle.skillTargets = this.collectFighters(false);
               int[] amounts = new int[this.battle.skillTargets.length];
               StatusEffect[] effects = new StatusEffect[this.battle.skillTargets.length];

               for(int index = 0; index < this.battle.skillTargets.length; ++index) {
                  if(WaveController.getSkillPower(this.battle.enemyActor.skillTable[skillSlot][0], this.battle) > 0) {
                     damage = this.computeDamage(attack, defense, luck, speed, mag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle), this.battle.skillTargets[index].attack, this.battle.skillTargets[index].defense, this.battle.skillTargets[index].luck, this.battle.skillTargets[index].speed, this.battle.skillTargets[index].mag, Fighter.getUnitClass(this.battle.skillTargets[index].charType, this.battle), this.battle.enemyActor.skillTable[skillSlot][0], this.battle.enemyActor.skillTable[skillSlot][1]);
                  }

                  amounts[index] = -1 * damage;
                  StatusEffect effect = new StatusEffect();
                  effect.amount = -1 * damage;
                  effect.percent = WaveController.getSkillRange(this.battle.enemyActor.skillTable[skillSlot][0], this.battle);
                  effect.effectType = category;
                  effect.rounds = WaveController.getSkillRounds(this.battle.enemyActor.skillTable[skillSlot][0], this.battle);
                  int chance = WaveController.getSkillChance(this.battle.enemyActor.skillTable[skillSlot][0], this.battle);
                  if(Gfx.randomInt(GameScreen.random, 100) <= chance) {
                     effect.active = true;
                  } else {
                     effect.active = false;
                  }

                  if(effect.active && !Fighter.canTakeStatus(this.battle.skillTargets[index], category)) {
                     effect.active = false;
                  }

                  effects[index] = effect;
               }

               action.type = 6;
               action.side = 1;
               action.amounts = amounts;
               action.effects = effects;
               action.skillId = this.battle.enemyActor.skillTable[skillSlot][0];
               action.skillLevel = this.battle.enemyActor.skillTable[skillSlot][1];
               action.actor = this.battle.enemyActor;
               this.battle.actionQueue.addElement(action);
               break;
            }
            }
         }
      }

      return action;
   }

   /**
    * Queues the player's plain attack on enemyActor and predicts the target's HP. For example, HP
    * 50 hit for 60 leaves -10, so a withdrawal is queued for that enemy.
    */
   void resolveTurn() {
      int targetHp = this.battle.enemyActor.hp;
      int targetAttack = this.battle.enemyActor.attack;
      int targetDefense = this.battle.enemyActor.defense;
      int targetSpeed = this.battle.enemyActor.speed;
      int remaining = targetHp + this.queueAttack(targetHp, targetAttack, targetDefense, this.battle.enemyActor.luck, targetSpeed, this.battle.enemyActor.mag, Fighter.getUnitClass(this.battle.enemyActor.charType, this.battle)).value;
      if(remaining <= 0 && this.queueWithdrawal(1, this.battle.enemyActor)) {
         ;
      }

   }

   /**
    * Marks every alive fighter as finished; null and dead slots are left untouched.
    */
   void markAllActed(Fighter[] fighters) {
      for(int slot = 0; slot < fighters.length; ++slot) {
         if(fighters[slot] != null && fighters[slot].alive) {
            fighters[slot].finished = true;
         }
      }

   }

   /**
    * Clears finished on alive fighters to start a new round; dead fighters keep their flag.
    */
   void clearActed(Fighter[] fighters) {
      for(int slot = 0; slot < fighters.length; ++slot) {
         if(fighters[slot] != null && fighters[slot].alive) {
            fighters[slot].finished = false;
         }
      }

   }

   /**
    * The roll is taken before the cannotEscape check. When escape is blocked or the roll is above
    * 50, pending commands are dropped, every player is marked as acted and resolveRound hands the
    * turn to the enemies. A roll of 50 or less flees.
    */
   void tryEscape() {
      int roll = Gfx.randomInt(GameScreen.random, 100);
      if(this.battle.cannotEscape) {
         this.battle.addPendingLine("Tr\u1eadn\u00a0\u0111\u00e1nh\u00a0c\u1ed1\u00a0\u0111\u1ecbnh\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0t\u1ea9u\u00a0tho\u00e1t\uff01");
         this.battle.commandQueue.removeAllElements();
         this.setNextState(2);
         this.markAllActed(this.battle.playerFormation);
         this.resolveRound();
      } else {
         if(roll <= 50) {
            this.battle.fleeBattle();
            this.battle.addPendingLine("T\u1ea9u\u00a0tho\u00e1t\u00a0th\u00e0nh\u00a0c\u00f4ng");
         } else {
            this.battle.addPendingLine("T\u1ea9u\u00a0tho\u00e1t\u00a0th\u1ea5t\u00a0b\u1ea1i!");
            this.battle.commandQueue.removeAllElements();
            this.setNextState(2);
            this.markAllActed(this.battle.playerFormation);
            this.resolveRound();
         }
      }

   }

   /**
    * Keys for the swap list: back, open the options for the highlighted member, and up and down
    * with wrap-around. With an empty party every key is ignored.
    */
   void navigateList(int key) {
      int size = this.battle.party.size();
      if(size > 0) {
         switch(key) {
         case -7:
            GameScreen.returnToPrevious();
            break;
         case -6:
         case -5:
         case 53:
            this.openSwapOptions();
            break;
         case -2:
         case 56:
            ++this.battle.listIndex;
            if(this.battle.listIndex >= size) {
               this.battle.listIndex = 0;
            }
            break;
         case -1:
         case 50:
            --this.battle.listIndex;
            if(this.battle.listIndex < 0) {
               this.battle.listIndex = size - 1;
            }
         }

      }
   }

   /**
    * Option-menu keys: back drops menuItems, select runs the highlighted option, and up and down
    * wrap around the current list length.
    */
   void handleOptionKey(int key) {
      switch(key) {
      case -7:
         GameScreen.returnToPrevious();
         this.battle.menuItems = null;
         break;
      case -6:
      case -5:
      case 53:
         this.executeOption();
         break;
      case -2:
      case 56:
         ++GameScreen.subIndex;
         if(GameScreen.subIndex >= this.battle.menuItems.length) {
            GameScreen.subIndex = 0;
         }
         break;
      case -1:
      case 50:
         --GameScreen.subIndex;
         if(GameScreen.subIndex < 0) {
            GameScreen.subIndex = this.battle.menuItems.length - 1;
         }
      }

   }

   void onHitNoop(Fighter caster, int value, int side) {
   }

   /**
    * Queues one type 6 action for the caster and then fills amounts and effects target by target.
    * Damage and status targets that the prediction shows dropping to 0 HP or below get an
    * enemy-side withdrawal. Experience is credited per target.
    */
   void queuePlayerSkill(int skillId, int skillLevel, Fighter caster, Fighter[] targets) {
      int attack = caster.attack;
      int defense = caster.defense;
      int luck = caster.luck;
      int mag = caster.mag;
      int speed = caster.speed;
      int[] amounts = new int[targets.length];
      StatusEffect[] effects = new StatusEffect[targets.length];
      QueuedAction action = new QueuedAction();
      action.type = 6;
      action.side = -1;
      action.amounts = amounts;
      action.skillId = skillId;
      action.skillLevel = skillLevel;
      action.actor = caster;
      this.battle.actionQueue.addElement(action);

      for(int index = 0; index < targets.length; ++index) {
         Fighter target = targets[index];
         int targetHp = target.hp;
         int targetAttack = target.attack;
         int targetDefense = target.defense;
         int targetLuck = target.luck;
         int targetMag = target.mag;
         int targetSpeed = target.speed;
         this.onHitNoop(caster, this.battle.getSkillValue(caster, skillId), 1);
         int change = 0;
         int category = WaveController.getSkillType(skillId, this.battle);
         StatusEffect effect = new StatusEffect();
         switch(category) {
         case StatusEffect.TYPE_DAMAGE:
            change = this.computeDamage(attack, defense, luck, speed, mag, Fighter.getUnitClass(caster.charType, this.battle), targetAttack, targetDefense, targetLuck, targetSpeed, targetMag, Fighter.getUnitClass(target.charType, this.battle), skillId, skillLevel);
            effect.effectType = category;
            effect.percent = -1 * change;
            effect.amount = -1 * change;
            if(targetHp + effect.percent <= 0 && this.queueWithdrawal(1, target)) {
               ;
            }
            break;
         case StatusEffect.TYPE_HEAL:
            // Player heals scale with the skill's power, while enemy heals use its range. For
            // example, maxHpCap 200, power 30 and level 1 give 20 * 30 / 10 = 60.
            change = target.maxHpCap / 10 * WaveController.getSkillPower(skillId, this.battle) / 10 * skillLevel;
            effect.effectType = category;
            effect.percent = change;
            effect.amount = change;
            break;
         case StatusEffect.TYPE_HYPNOTIZE:
         case StatusEffect.TYPE_POISON:
         case StatusEffect.TYPE_FREEZE:
         case StatusEffect.TYPE_BURN:
         case StatusEffect.TYPE_CURE:
         case StatusEffect.TYPE_REMOVE_SLEEP:
         case StatusEffect.TYPE_REMOVE_POISON:
         case StatusEffect.TYPE_REMOVE_FREEZE:
         case StatusEffect.TYPE_REMOVE_BURN:
         case StatusEffect.TYPE_POWER_UP:
         case StatusEffect.TYPE_DEFENSE_UP:
         case StatusEffect.TYPE_LUCK_UP:
         case StatusEffect.TYPE_POWER_DOWN:
         case StatusEffect.TYPE_DEFENSE_DOWN:
         case StatusEffect.TYPE_LUCK_DOWN:
         case StatusEffect.TYPE_SPEED_UP:
         case StatusEffect.TYPE_SPEED_DOWN:
         case StatusEffect.TYPE_TECHNIQUE_UP:
         case StatusEffect.TYPE_TECHNIQUE_DOWN:
         case StatusEffect.TYPE_MAGIC_DOWN:
            effect.effectType = category;
            effect.rounds = WaveController.getSkillRounds(skillId, this.battle);
            effect.percent = WaveController.getSkillRange(skillId, this.battle);
            int chance = WaveController.getSkillChance(skillId, this.battle);
            if(Gfx.randomInt(GameScreen.random, 100) <= chance) {
               effect.active = true;
            } else {
               effect.active = false;
            }

            if(effect.active && !Fighter.canTakeStatus(target, category)) {
               effect.active = false;
            }

            // A status that lands and has power also deals damage, stored as a negative change in
            // amount while percent keeps the range.
            if(effect.active && WaveController.getSkillPower(skillId, this.battle) > 0) {
               change = this.computeDamage(attack, defense, luck, speed, mag, Fighter.getUnitClass(caster.charType, this.battle), targetAttack, targetDefense, targetLuck, targetSpeed, targetMag, Fighter.getUnitClass(target.charType, this.battle), skillId, skillLevel) * -1;
               effect.amount = change;
               if(targetHp + change <= 0 && this.queueWithdrawal(1, target)) {
                  ;
               }
            }
         }

         this.addExperience(caster, this.battle.experienceForHit(caster, change, target));
         amounts[index] = change;
         effects[index] = effect;
      }

      action.effects = effects;
      action.amounts = amounts;
   }

   /**
    * Takes MP from the fighter, never going below 0.
    */
   void spendMp(Fighter fighter, int amount) {
      fighter.mp -= amount;
      if(fighter.mp < 0) {
         fighter.mp = 0;
      }

   }

   /**
    * On success the command is queued and two states are popped: target selection and the skill
    * list. Without enough MP, only target selection is popped and a dialog is shown.
    */
   void useSkill() {
      if(WaveController.getSkillMp(this.battle.playerActor.skillTable[this.battle.listIndex][0], this.battle) <= this.battle.playerActor.mp) {
         this.queueAction(this.battle.lastAction, this.battle.enemySide);
         GameScreen.returnToPrevious();
         GameScreen.returnToPrevious();
      } else {
         GameScreen.returnToPrevious();
         GameScreen.queueDialog("Ph\u00e1p\u00a0l\u1ef1c\u00a0kh\u00f4ng\u00a0\u0111\u1ee7!", null);
      }

   }

   /**
    * Group skills skip target selection, so success pops only the skill list.
    */
   void tryGroupSkill(boolean targetsEnemy) {
      if(WaveController.getSkillMp(this.battle.playerActor.skillTable[this.battle.listIndex][0], this.battle) <= this.battle.playerActor.mp) {
         this.queueGroupSkill(targetsEnemy);
         GameScreen.returnToPrevious();
      } else {
         GameScreen.returnToPrevious();
         GameScreen.queueDialog("Ph\u00e1p\u00a0l\u1ef1c\u00a0kh\u00f4ng\u00a0\u0111\u1ee7!", null);
      }

   }

   /**
    * Stores a group-skill command for the acting player and marks them finished. processQueue
    * later collects the targets when the command runs, so they are whoever is on the field then.
    */
   public void queueGroupSkill(boolean targetsEnemy) {
      this.battle.pendingCommand.targetsEnemy = targetsEnemy;
      this.battle.pendingCommand.isGroupSkill = true;
      this.battle.pendingCommand.actor = this.battle.playerActor;
      this.battle.playerActor.finished = true;
      this.battle.pendingCommand.skillIndex = this.battle.listIndex;
      this.battle.enemyActor = null;
      this.battle.commandQueue.addElement(this.battle.pendingCommand);
      this.battle.pendingCommand = new ItemSlot();
      this.enterBattleMenu();
      this.processQueue();
   }

   /**
    * Runs the highlighted option. The field-swap option pops both the options and the list, moves
    * on to phase 2 and queues the swap; the detail option opens the member's view; cancel pops one
    * state.
    */
   void executeOption() {
      String option = this.battle.menuItems[GameScreen.subIndex];
      if(option.equals("Thay\u00a0\u0111\u1ed5i\u00a0xu\u1ea5t\u00a0tr\u1eadn")) {
         GameScreen.returnToPrevious();
         GameScreen.returnToPrevious();
         this.setNextState(2);
         this.battle.menuItems = null;
         this.queueSwap();
      } else if(option.equals("Thu\u1ed9c\u00a0t\u00ednh\u00a0tr\u1ea1ng\u00a0th\u00e1i")) {
         this.battle.openDetailView((Fighter)this.battle.party.elementAt(this.battle.listIndex));
      } else if(option.equals("H\u1ee7y")) {
         GameScreen.returnToPrevious();
         this.battle.menuItems = null;
      }

   }

   /**
    * Queues a type 7 swap with the chosen party member as target. playerReplacement is set at
    * once, so handleDeaths can field that member when the actor withdraws.
    */
   void queueSwap() {
      QueuedAction action = new QueuedAction();
      action.type = 7;
      action.side = -1;
      action.skillId = -1;
      action.skillLevel = -1;
      this.battle.playerReplacement = (Fighter)this.battle.party.elementAt(this.battle.listIndex);
      action.actor = this.battle.playerActor;
      action.target = this.battle.playerReplacement;
      this.battle.actionQueue.addElement(action);
   }

   /**
    * Keys for the skill list. Left and right scroll the wrapped description, and up and down
    * change the skill with wrap-around and force a rewrap. All keys are ignored when the actor has
    * no skills.
    */
   void handleCommandKey(int key) {
      int count = this.battle.getSkillCount(this.battle.playerActor);
      if(count > 0) {
         switch(key) {
         case -7:
            GameScreen.returnToPrevious();
            break;
         case -6:
         case -5:
         case 53:
            if(this.battle.playerActor.skillTable[this.battle.listIndex][0] >= 49 && this.battle.playerActor.skillTable[this.battle.listIndex][0] <= 58) {
               GameScreen.queueDialog(String.valueOf(WaveController.getSkillName(this.battle.playerActor.skillTable[this.battle.listIndex][0], this.battle)).concat("l\u00e0\u00a0k\u1ef9\u00a0n\u0103ng\u00a0b\u1ecb\u00a0\u0111\u1ed9ng\uff0ckh\u00f4ng\u00a0th\u1ec3\u00a0tr\u1ef1c\u00a0ti\u1ebfp\u00a0s\u1eed\u00a0d\u1ee5ng\uff01"), null);
               return;
            }

            // The skill's target mode: 0 means one enemy, 1 all enemies, 2 one ally and 3
            // all allies.
            switch(WaveController.getSkillTargetMode(this.battle.playerActor.skillTable[this.battle.listIndex][0], this.battle)) {
            case 0:
               this.openSelectTarget(1, true);
               break;
            case 1:
               this.tryGroupSkill(true);
               break;
            case 2:
               this.openSelectTarget(1, false);
               break;
            case 3:
               this.tryGroupSkill(false);
            }
            break;
         case -4:
         case 54:
            ++MainMenuScreen.linesScroll;
            if(MainMenuScreen.linesScroll >= MainMenuScreen.wrappedLines.length) {
               MainMenuScreen.linesScroll = 0;
            }
            break;
         case -3:
         case 52:
            --MainMenuScreen.linesScroll;
            if(MainMenuScreen.linesScroll < 0) {
               MainMenuScreen.linesScroll = MainMenuScreen.wrappedLines.length - 1;
            }
            break;
         case -2:
         case 56:
            ++this.battle.listIndex;
            MainMenuScreen.wrappedLines = null;
            if(this.battle.listIndex >= count) {
               this.battle.listIndex = 0;
            }
            break;
         case -1:
         case 50:
            --this.battle.listIndex;
            MainMenuScreen.wrappedLines = null;
            if(this.battle.listIndex < 0) {
               this.battle.listIndex = count - 1;
            }
         }

      }
   }

   /**
    * Picks the victim, half the time the lowest-HP player and otherwise a random non-null slot,
    * redrawn until one is found, so the formation needs at least one fighter. It then picks the
    * next enemy to act and queues its move.
    */
   void queueEnemyTurn(int turn) {
      Fighter victim = null;
      if(Gfx.randomInt(GameScreen.random, 2) == 0) {
         victim = this.weakest(this.battle.playerFormation);
      } else {
         while(victim == null) {
            victim = this.battle.playerFormation[Gfx.randomInt(GameScreen.random, this.battle.playerFormation.length)];
         }
      }

      this.battle.playerActor = victim;
      this.battle.enemyActor = this.pickNextActor(this.battle.enemyFormation);
      // The AI turn reuses the player fields: playerActor becomes the victim player and enemyActor
      // becomes the acting enemy, so queueEnemyAction reads the attacker from enemyActor.
      QueuedAction action = this.queueEnemyAction(this.battle.playerActor.hp, this.battle.playerActor.attack, this.battle.playerActor.defense, GameScreen.instance.playerActor.luck, this.battle.playerActor.speed, this.battle.playerActor.mag, Fighter.getUnitClass(this.battle.playerActor.charType, this.battle));
      int count = 1;
      if(action.amounts != null && action.amounts.length > 0) {
         count = action.amounts.length;
      }

      // Checks each hit target for a lethal result and queues a player-side withdrawal. A plain
      // attack has no amounts and is checked once through value.
      for(int index = 0; index < count; ++index) {
         if(action.amounts == null) {
            int remaining = this.battle.playerActor.hp + action.value;
            action = null;
            if(remaining <= 0 && this.queueWithdrawal(-1, this.battle.playerActor)) {
               ;
            }
         } else if(this.battle.skillTargets[index].hp + action.amounts[index] <= 0 && this.queueWithdrawal(-1, this.battle.skillTargets[index])) {
            ;
         }
      }

   }

   /**
    * Ties go to the first fighter, so weakest keeps the earliest slot among equal HP.
    */
   Fighter lowerHpOf(Fighter first, Fighter second) {
      return first.hp <= second.hp?first:second;
   }

   /**
    * Lowest HP among non-null slots, dead fighters included; null when the array holds no fighter.
    */
   Fighter weakest(Fighter[] fighters) {
      Fighter result = null;

      for(int slot = 0; slot < fighters.length; ++slot) {
         if(fighters[slot] != null) {
            if(result == null) {
               result = fighters[slot];
            } else {
               result = this.lowerHpOf(result, fighters[slot]);
            }
         }
      }

      return result;
   }

   /**
    * Ends a side's part of the round and reports whether the caller should stop. It returns false
    * only when the player side should command again. When the player side finishes, active is
    * cleared and player effects tick. When the enemy side finishes, enemy effects tick and the
    * turn goes back to the players if any can act. Otherwise the next enemy turn is queued.
    */
   boolean resolveRound() {
      if(this.battle.active) {
         if(this.allActed(this.battle.playerFormation)) {
            this.battle.active = false;
            this.clearActed(this.battle.playerFormation);
            this.clearActed(this.battle.enemyFormation);

            for(int slot = 0; slot < this.battle.playerFormation.length; ++slot) {
               if(this.battle.playerFormation[slot] != null) {
                  if(this.battle.playerFormation[slot].statModifier != null) {
                     // Durations drop before the effect is applied, so an effect with 3 rounds
                     // applies three times, seeing 2, 1 and 0. The hypnotize and freeze lines are
                     // shown only while more than one round remains.
                     --this.battle.playerFormation[slot].statModifier.rounds;
                     if(this.battle.playerFormation[slot].statModifier.rounds <= 0) {
                        this.battle.playerFormation[slot].statModifier = null;
                        Fighter.refreshStats(this.battle.playerFormation[slot]);
                     }
                  }

                  if(this.battle.playerFormation[slot].condition != null) {
                     --this.battle.playerFormation[slot].condition.rounds;
                     this.applyEffectTick(this.battle.playerFormation[slot], this.battle.playerFormation[slot].condition);
                     if(this.battle.playerFormation[slot].condition.rounds <= 0) {
                        this.battle.playerFormation[slot].condition = null;
                     }
                  }
               }
            }

            return true;
         } else {
            return false;
         }
      } else if(this.allActed(this.battle.enemyFormation)) {
         this.clearActed(this.battle.playerFormation);
         this.clearActed(this.battle.enemyFormation);

         for(int slot = 0; slot < this.battle.enemyFormation.length; ++slot) {
            if(this.battle.enemyFormation[slot] != null) {
               if(this.battle.enemyFormation[slot].statModifier != null) {
                  --this.battle.enemyFormation[slot].statModifier.rounds;
                  if(this.battle.enemyFormation[slot].statModifier.rounds <= 0) {
                     this.battle.enemyFormation[slot].statModifier = null;
                     Fighter.refreshStats(this.battle.enemyFormation[slot]);
                  }
               }

               if(this.battle.enemyFormation[slot].condition != null) {
                  --this.battle.enemyFormation[slot].condition.rounds;
                  this.applyEffectTick(this.battle.enemyFormation[slot], this.battle.enemyFormation[slot].condition);
                  if(this.battle.enemyFormation[slot].condition.rounds <= 0) {
                     this.battle.enemyFormation[slot].condition = null;
                  }
               }
            }
         }

         if(!this.allActed(this.battle.playerFormation)) {
            this.battle.active = true;
            return false;
         } else {
            this.battle.active = false;
            return true;
         }
      } else {
         this.queueEnemyTurn(0);
         return true;
      }
   }

   /**
    * Applies one round of a condition. Poison and burn take maxHpCap / 10 * percent / 10 but leave
    * at least 1 HP; cure adds the same amount up to maxHpCap. For example, 150 and 10 percent give
    * 15. Other types only tick down.
    */
   void applyEffectTick(Fighter fighter, StatusEffect effect) {
      switch(effect.effectType) {
      case StatusEffect.TYPE_HYPNOTIZE:
         if(effect.rounds > 1) {
            this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(fighter, true)).concat("Ti\u1ebfp\u00a0t\u1ee5c\u00a0ng\u1ee7\u00a0m\u00ea"));
         }
         break;
      case StatusEffect.TYPE_POISON: {
         int loss = fighter.maxHpCap / 10 * effect.percent / 10;
         fighter.hp -= loss;
         if(fighter.hp <= 0) {
            fighter.hp = 1;
         }

         this.battle.addPendingLine(String.valueOf((new StringBuffer(String.valueOf(this.battle.getFighterName(fighter, true)))).append("\u0110ang\u00a0b\u1ecb\u00a0tr\u00fang\u00a0\u0111\u1ed9c\uff0cch\u1ecbu\u00a0s\u00e1t\u00a0th\u01b0\u01a1ng").append(loss)));
         break;
      }
      case StatusEffect.TYPE_FREEZE:
         if(effect.rounds > 1) {
            this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(fighter, true)).concat("Ti\u1ebfp\u00a0t\u1ee5c\u00a0b\u1ecb\u00a0b\u0103ng\u00a0gi\u00e1"));
         }
         break;
      case StatusEffect.TYPE_BURN: {
         int loss = fighter.maxHpCap / 10 * effect.percent / 10;
         fighter.hp -= loss;
         if(fighter.hp <= 0) {
            fighter.hp = 1;
         }

         this.battle.addPendingLine(String.valueOf((new StringBuffer(String.valueOf(this.battle.getFighterName(fighter, true)))).append("\u0110ang\u00a0b\u1ecb\u00a0thi\u00eau\u00a0\u0111\u1ed1t\uff0cch\u1ecbu\u00a0s\u00e1t\u00a0th\u01b0\u01a1ng").append(loss)));
         break;
      }
      case StatusEffect.TYPE_CURE: {
         int gain = fighter.maxHpCap / 10 * effect.percent / 10;
         fighter.hp += gain;
         if(fighter.hp > fighter.maxHpCap) {
            fighter.hp = fighter.maxHpCap;
         }

         this.battle.addPendingLine(String.valueOf((new StringBuffer(String.valueOf(this.battle.getFighterName(fighter, true)))).append("H\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c").append(gain)));
         break;
      }
      default:
         break;
      }

   }

   /**
    * True for a null array, and when every non-null fighter is idle or already withdrawn.
    */
   boolean allIdle(Fighter[] fighters) {
      if(fighters == null) {
         return true;
      } else {
         boolean result = true;

         for(int index = 0; index < fighters.length; ++index) {
            if(fighters[index] != null && fighters[index].state != Fighter.STAGE_IDLE && fighters[index].state != Fighter.STAGE_WITHDRAWN) {
               result = false;
               break;
            }
         }

         return result;
      }
   }

   /**
    * Chooses the first enemy still able to act, or the first filled slot once everyone has acted.
    */
   Fighter pickNextActor(Fighter[] fighters) {
      int actorSlot = this.findNextActorIndex(fighters);
      if(actorSlot == -1) {
         for(int slot = 0; slot < fighters.length; ++slot) {
            if(fighters[slot] != null) {
               actorSlot = slot;
               break;
            }
         }
      }

      // If every fighter has acted, this falls back to the first non-null slot. With an all-null
      // array actorSlot stays -1 and the access throws.
      return fighters[actorSlot];
   }

   /**
    * Returns -1 when the side has all acted; otherwise the first non-null, unfinished fighter that
    * can act.
    */
   int findNextActorIndex(Fighter[] fighters) {
      int result = -1;
      if(this.allActed(fighters)) {
         return -1;
      } else {
         for(int slot = 0; slot < fighters.length; ++slot) {
            if(fighters[slot] != null && !fighters[slot].finished && this.canAct(fighters[slot])) {
               result = slot;
               break;
            }
         }

         return result;
      }
   }

   /**
    * Handles actors that have reached STAGE_WITHDRAWN: the sprite is released and the slot
    * cleared, then the queued replacement, if any, is fielded in that slot. A player actor found
    * in no slot returns early and skips the enemy check.
    */
   void handleDeaths() {
      if(this.battle.playerActor != null && this.battle.playerActor.state == Fighter.STAGE_WITHDRAWN) {
         int slot = this.battle.indexOfActor(this.battle.playerActor, true);
         if(slot == -1) {
            return;
         }

         Fighter.releaseMonsterImage(this.battle.playerActor.charType);
         this.battle.playerFormation[slot] = null;
         boolean replaced = false;
         if(this.battle.playerReplacement != null) {
            this.battle.playerActor = this.battle.playerReplacement;
            this.battle.playerReplacement = null;
            replaced = true;
         }

         if(replaced) {
            this.battle.playerFormation[slot] = this.battle.playerActor;
            // The replacement starts offset by its frame width plus 30. The battlePhase 0
            // branch in updateState slides it back in by 10 per tick.
            this.battle.playerSlideX[slot] = Animation.frameSize(Fighter.getFighterImage(this.battle.playerActor.charType, this.battle), this.battle.playerActor.animIndex, this.battle.playerActor.animFrame)[0] + 30;
            Fighter.enterSlideIn(this.battle.playerActor, -1);
            this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(this.battle.playerActor, true)).concat("\u00a0Gia\u00a0nh\u1eadp\u00a0tr\u1eadn\u00a0\u0111\u00e1nh"));
         } else {
            // Without a replacement, the actor's stage is reset and a side with nobody left in
            // action sets the exit direction.
            Fighter.resetStage(this.battle.playerActor);
            if(!this.battle.hasActiveActor(true)) {
               this.battle.exitDirection = -1;
            }
         }
      }

      if(this.battle.enemyActor != null && this.battle.enemyActor.state == Fighter.STAGE_WITHDRAWN) {
         int slot = this.battle.indexOfActor(this.battle.enemyActor, false);
         if(slot == -1) {
            return;
         }

         Fighter.releaseMonsterImage(this.battle.enemyActor.charType);
         this.battle.enemyFormation[slot] = null;
         boolean replaced = false;
         if(this.battle.enemyReplacement != null) {
            this.battle.enemyActor = this.battle.enemyReplacement;
            this.battle.enemyReplacement = null;
            replaced = true;
         }

         if(replaced) {
            this.battle.enemyFormation[slot] = this.battle.enemyActor;
            this.battle.enemySlideX[slot] = Animation.frameSize(Fighter.getFighterImage(this.battle.enemyActor.charType, this.battle), this.battle.enemyActor.animIndex, this.battle.enemyActor.animFrame)[0] + 30;
            Fighter.enterSlideIn(this.battle.enemyActor, 1);
            this.battle.addPendingLine(String.valueOf(this.battle.getFighterName(this.battle.enemyActor, true)).concat("\u00a0Gia\u00a0nh\u1eadp\u00a0tr\u1eadn\u00a0\u0111\u00e1nh"));
         } else {
            Fighter.resetStage(this.battle.enemyActor);
            if(!this.battle.hasActiveActor(false)) {
               this.battle.exitDirection = 1;
            }
         }

      }
   }

   /**
    * Draws the swap list in an 80-pixel dialog. visible = 80 / lineHeight, for example 5 for
    * 16-pixel lines. Once listIndex reaches that, the window scrolls to end at it: listIndex 7
    * shows entries 3 to 7. Arrows show when entries are hidden above or below, and members failing
    * isSelectable are grey.
    */
   void drawList(Graphics g) {
      int color = g.getColor();
      g.setColor(255, 255, 255);
      int size = this.battle.party.size();
      int boxHeight = 80;
      int boxWidth = this.canvas.getWidth() - 20;
      int boxX = (this.canvas.getWidth() - boxWidth) / 2;
      int boxY = (this.canvas.getHeight() - boxHeight) / 2;
      GameScreen.drawDialog(g, boxX, boxY, boxWidth, boxHeight, true, false);
      if(size > 0) {
         int lineHeight = GameCanvas.font.getHeight();
         int visible = boxHeight / lineHeight;
         int first;
         int last;
         if(this.battle.listIndex < visible) {
            first = 0;
            last = first + visible < size?first + visible:size;
         } else {
            first = this.battle.listIndex - (visible - 1);
            last = first + visible < size?first + visible:size;
         }

         int lineY = boxY + 3;

         for(int index = first; index < last; ++index) {
            Fighter fighter = (Fighter)this.battle.party.elementAt(index);
            if(this.battle.listIndex == index) {
               g.drawImage(GameScreen.cursorImage, boxX + GameScreen.animTick / 6 % 2 * 3, lineY + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
            }

            String line = String.valueOf((new StringBuffer(String.valueOf(this.battle.getFighterName(fighter, true)))).append("\u00a0LV:").append(fighter.level));
            if(this.battle.isSelectable(fighter)) {
               g.setColor(255, 255, 255);
            } else {
               g.setColor(200, 200, 200);
            }

            g.drawString(line, boxX + 18, lineY, 0);
            lineY += lineHeight;
         }

         if(first > 0) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, boxY - 6 - GameScreen.animTick / 6 % 2 * 2, 14, 8, 0);
         }

         if(last < size) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, boxY + boxHeight - GameScreen.animTick / 6 % 2 * 2, 14, 8, 1);
         }
      } else {
         String text = "Kh\u00f4ng";
         g.drawString(text, boxX + (boxWidth - GameCanvas.font.stringWidth(text) >> 1), boxY + 20, 0);
      }

      g.setColor(color);
      GameScreen.drawButtons(g, true, true);
   }

   /**
    * Sizes the option box from the width of the field-swap option text plus 40 and from the number
    * of options, then centres it on the canvas.
    */
   void drawOptions(Graphics g) {
      int lineHeight = GameCanvas.font.getHeight();
      int width = GameCanvas.font.stringWidth("Thay\u00a0\u0111\u1ed5i\u00a0xu\u1ea5t\u00a0tr\u1eadn") + 40;
      int height = lineHeight * this.battle.menuItems.length + 10;
      int x = this.canvas.getWidth() - width >> 1;
      int y = this.canvas.getHeight() - height >> 1;
      this.battle.drawMenuList(g, this.battle.menuItems, x, y, width, height, GameScreen.subIndex);
      GameScreen.drawButtons(g, true, true);
   }
}
