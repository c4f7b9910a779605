/*
 * Holds one sprite frame's kind byte, name and LCDUI Image.
 */
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
    public byte kind;
    public String name;
    public Image image;
}
