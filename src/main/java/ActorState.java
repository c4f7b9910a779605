/**
 * Plain holder for an actor's position, size, counter, visible and active flags and its Fighter
 * owner; a new one starts with every number at zero and both flags false.
 */
public class ActorState
{
    int x;
    int y;
    int width;
    int height;
    int count;
    boolean visible;
    boolean active;
    Fighter owner;
    
    public ActorState() {
        this.count = 0;
        this.visible = false;
        this.active = false;
        this.count = 0;
        this.x = 0;
        this.y = 0;
        this.visible = false;
        this.active = false;
    }
}
