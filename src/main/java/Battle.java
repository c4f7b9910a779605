import javax.microedition.lcdui.Graphics;

/**
 * One skill cast's effect animation, /magic/<skill id>.ani, over each target. phase is 2 while
 * the caster's animation plays, 1 from startWave while the effect runs (updateWave steps it), and
 * 0 once it has run: the targets then enter the hit stage, where updateStun applies the amounts
 * Fighter sets as their popups, and Fighter later calls clearWave.
 */
public class Battle {
    int phase;
    Animation effect;
    Fighter[] targets;
    int side;
    int frame;

    public Battle(GameScreen game, int skillId, int skillLevel) {
        phase = 2;
        effect = new Animation("/magic/" + skillId + ".ani");
    }

    /** side is 1 when the party casts (the effect faces right), -1 when an enemy does. */
    void setTargets(int side, Fighter[] targets) {
        this.side = side;
        this.targets = targets;
    }

    void startWave() {
        phase = 1;
        frame = 0;
    }

    void updateWave() {
        // Each effect frame shows for two ticks, since paint uses frame / 2. A 4-frame effect ends
        // after 8 ticks.
        if (phase == 1 && ++frame >= Animation.frameCount(effect, 0) * 2) {
            phase = 0;
            // Each target but the caster takes the hit; updateStun applies its amount.
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null && targets[i].skillCast != this) {
                    Fighter.enterHitStage(targets[i]);
                }
            }
        }
    }

    void clearWave() {
        // Frees the effect's sheet. The Battle draws nothing after this.
        Animation.release(effect);
        effect = null;
    }

    void paint(Graphics g) {
        if (phase == 1) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null) {
                    // Drawn at each target's feet. The effect is mirrored when an enemy casts.
                    Animation.drawFrame(effect, g, targets[i].posX, targets[i].posY, 0, frame / 2, side < 0);
                }
            }
        }
    }
}
