/*
 * Static drawing and text helpers: image loading with an alpha adjustment, drawing one cell of a
 * sprite sheet, random numbers, string replacement, and text with inline color tags. wrapText
 * splits text into lines that fit a pixel width, keeping the tag characters '#', '$', '*' and '/'
 * inside the lines and putting the active color back in front of continuation lines.
 * drawColoredText then draws such a line one character at a time, with applyColorTag turning each
 * tag into a color change instead of a glyph. lastColor is shared static state recording the
 * latest color chosen by those two methods.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gfx {
   static int lastColor = 0;

   public static void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
   }

   /**
    * Scans back from the end to the last '/' and returns everything before it, so "/a/b.png" gives
    * "/a". A path with no slash, or whose only slash is at index 0, gives "". The path must be
    * non-empty.
    */
   static String parentPath(String path) {
      int index = path.length() - 1;
      int len = path.length();
      for (String miniStr = path.substring(index, len); miniStr.equals("/") == false; miniStr = path.substring(index, len)) {
         --len;
         --index;
         if (index < 0) {
            break;
         }
      }

      String parent = "";
      if (index > 0) {
         parent = path.substring(0, index);
      }

      return parent;
   }

   /**
    * Adds a fixed value to every pixel that is not exactly 0xFFFFFF, changing its alpha byte;
    * unknown level adds 0. Returns null on failure.
    */
   public static Image loadAlphaShiftedImage(String path, int level) {
      int color = 0;
      switch(level) {
      case 0:
         color = 1056964608;
         break;
      case 1:
         color = 1694498816;
         break;
      case 2:
         color = -1342177280;
      }

      try {
         Image img = Image.createImage(path);
         int[] rgb = new int[img.getWidth() * img.getHeight()];
         img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

         for (int i = 0; i < rgb.length; ++i) {
            if (rgb[i] == 16777215) {
               rgb[i] += 0;
            } else {
               rgb[i] += color;
            }
         }

         // processAlpha is true, so the top byte of each shifted pixel is used as its alpha.
         return Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
      } catch (Exception e) {
         System.out.println("fail");
         return null;
      }
   }

   /**
    * Loads only when no image is given; on a load failure it returns the null it was passed.
    */
   public static Image loadImageIfMissing(Image image, String path) {
      if (image != null) {
         return image;
      } else {
         try {
            return Image.createImage(path);
         } catch (Exception e) {
            return image;
         }
      }
   }

   /**
    * Frames are laid out row by row across the sheet. The clip limits drawing to one cell, and the
    * whole sheet is offset so the wanted frame lands at x,y. With a 64-pixel sheet and width 16
    * there are 4 columns, so frame 5 is column 1, row 1, and the sheet is drawn at x-16, y-height.
    * width must not exceed the sheet width, or columns is 0 and the modulo throws.
    */
   public static void drawFrame(GameCanvas app, Graphics g, Image src, int x, int y, int width, int height, int frameIndex) {
      int columns = src.getWidth() / width;
      g.setClip(x, y, width, height);
      int drawX = x - frameIndex % columns * width;
      int drawY = y - frameIndex / columns * height;
      g.drawImage(src, drawX, drawY, 0);
      g.setClip(0, 0, app.getWidth(), app.getHeight());
   }

   public static int randomInt(Random rng, int max) {
      // Clearing the sign bit keeps the value non-negative, so the result lies in 0..max-1. A null
      // generator gives -1, and max must be positive.
      return rng != null ? (rng.nextInt() & Integer.MAX_VALUE) % max : -1;
   }

   /**
    * x becomes bit 1 and y bit 0, so (1,0) gives 2 and (0,1) gives 1; any value other than 0 or 1
    * yields 0.
    */
   public static byte packBits(int x, int y) {
      int q;
      if (x == 0 && y == 0) {
         q = 0;
      } else if (x == 1 && y == 0) {
         q = 2;
      } else if (x == 0 && y == 1) {
         q = 1;
      } else if (x == 1 && y == 1) {
         q = 3;
      } else {
         q = 0;
      }

      return (byte)q;
   }

   /**
    * Rebuilds the whole string at each match. strReplace must be non-empty, since indexOf never
    * returns -1 for an empty search string.
    */
   static String replaceAll(String word, String strReplace, String strWith) {
      int pos = 0;
      int sl = 0;
      String result = "";
      int startIdx = 0;

      while (pos != -1) {
         pos = word.indexOf(strReplace, startIdx);
         if (pos != -1) {
            sl = strReplace.length();
            result = word.substring(0, pos);
            String end = word.substring(pos + sl, word.length());
            result = new StringBuffer(result).append(strWith).append(end).toString();
            word = result;
            // searching resumes after the inserted text
            startIdx = pos + strWith.length();
            result = "";
         }
      }

      return word;
   }

   public static void drawRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height, int transform, int dstX, int dstY, int anchor) {
      g.drawRegion(src, xSrc, ySrc, width, height, transform, dstX, dstY, anchor);
   }

   /**
    * Same draw with transform moved forward and the source rectangle after the destination.
    */
   public static void drawRegionSwapped(Graphics g, int transform, Image src, int dstX, int dstY, int xSrc, int ySrc, int width, int height, int anchor) {
      drawRegion(g, src, xSrc, ySrc, width, height, transform, dstX, dstY, anchor);
   }

   /**
    * Breaks by character, not by word: when a character would push the width past maxWidth, the
    * line ends before it and that character starts the next line. Tag characters stay in the line
    * and count toward its width. Returns null when no line is produced. maxWidth must be positive
    * and at least as wide as any single character, or the loop never consumes that character.
    */
   static String[] wrapText(String text, int maxWidth, GameCanvas game) {
      int stringWidth = GameCanvas.font.stringWidth(text);
      int totalLines = stringWidth / maxWidth;
      Vector lines = new Vector();
      String currentColor = null;
      String leadingTag = null;

      // "#", "$" and "*" start a color, "/" ends it, "&" forces a line break
      do {
         String line = "";
         String lastWord = "";
         int currentWidth = 0;
         // A line whose own text starts with a color tag does not get the active color in front.
         if (text.length() > 0) {
            leadingTag = text.substring(0, 1);
            if (!leadingTag.equals("#") && !leadingTag.equals("$") && !leadingTag.equals("*")) {
               leadingTag = null;
            }
         }
         if (currentColor != null && leadingTag == null) {
            // Carrying the color over lets drawColoredText start a continuation line in the color
            // that was active when the previous line was cut.
            line = currentColor.concat(line);
         }

         while (text.length() > 0) {
            String previousLine = line;
            String codeStr = text.substring(0, 1);
            if (codeStr.equals("#")) {
               currentColor = codeStr;
            } else if (codeStr.equals("$")) {
               currentColor = codeStr;
            } else if (codeStr.equals("*")) {
               currentColor = codeStr;
            } else if (codeStr.equals("/")) {
               currentColor = null;
            } else if (codeStr.equals("&")) {
               text = text.substring(1, text.length());
               // An empty line is not stored, so consecutive "&" breaks add no blank lines.
               if (line.equals("") == false) {
                  lines.addElement(line);
                  line = "";
                  lastWord = "";
                  currentWidth = 0;
               }
               continue;
            }

            String lastChar = text.substring(0, 1);
            line = line.concat(lastChar);
            currentWidth += GameCanvas.font.stringWidth(lastChar);
            if (currentWidth > maxWidth) {
               line = previousLine;
               break;
            }

            text = text.substring(1, text.length());
         }

         if (line.equals("") == false) {
            lines.addElement(line);
         }
      } while (text.length() > 0);

      String[] result = null;
      if (lines.size() > 0) {
         result = new String[lines.size()];
         lines.copyInto(result);
      }

      lines = null;
      return result;
   }

   /**
    * The text is stamped in the outline color at the four diagonal one-pixel offsets, then once on
    * top in fg; the graphics color is left at fg.
    */
   public static void drawOutlined(Graphics g, String text, int x, int y, int fg, int outline, int anchor) {
      g.setColor(outline);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(fg);
      g.drawString(text, x, y, anchor);
   }

   static void drawColoredText(GameCanvas app, Graphics g, String line, int xc, int yc, int textcolor) {
      int savedColor = g.getColor();
      lastColor = savedColor;
      // Lines without tags take a single drawString; otherwise each character is drawn separately
      // and x advances by its font width.
      if (line.indexOf("#") != -1 || line.indexOf("$") != -1 || line.indexOf("*") != -1 || line.indexOf("/") != -1) {
         int stringLength = line.length();
         int x = xc;

         for (int i = 0; i < stringLength; ++i) {
            String miniStr = line.substring(i, i + 1);
            // The saved color is what "/" restores, and the end of the method restores it again.
            if (!applyColorTag(g, miniStr, savedColor)) {
               g.drawString(miniStr, x, yc, 0);
               x += GameCanvas.font.stringWidth(miniStr);
            }
         }
      } else {
         g.drawString(line, xc, yc, 0);
      }

      g.setColor(savedColor);
   }

   /**
    * Returns true when the character was a tag and consumed as a color change, false for a
    * character that must be drawn.
    */
   static boolean applyColorTag(Graphics g, String tagChar, int textColor) {
      if (tagChar.equals("#")) {
         lastColor = 16711680;
         g.setColor(16711680);
         return true;
      } else if (tagChar.equals("$")) {
         lastColor = '\uff00';
         g.setColor('\uff00');
         return true;
      } else if (tagChar.equals("*")) {
         lastColor = 13942272;
         g.setColor(2851068);
         return true;
      } else if (tagChar.equals("/")) {
         lastColor = textColor;
         g.setColor(textColor);
         return true;
      } else {
         return false;
      }
   }

   /**
    * -1 is the sentinel, for example what randomInt returns with no generator.
    */
   public static final boolean isNone(int res) {
      return res == -1;
   }
}
