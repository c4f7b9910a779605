/**
 * An effect animation id (/effect/N.ani), speed, duration and a looping flag.
 */
public class EffectObject extends ScriptAction
{
    int animId;
    int speed;
    int duration;
    boolean looping;
    
    EffectObject(final int id, final int effectId, final int speed, final int duration, final boolean looping) {
        super(id);
        this.looping = false;
        this.animId = effectId;
        this.speed = speed;
        this.duration = duration;
        this.looping = looping;
    }
}
