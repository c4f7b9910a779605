/**
 * Pairs a numeric id and a name with an Animation.
 */
public class ResourceEntry
{
    int id;
    String name;
    Animation animation;
}
