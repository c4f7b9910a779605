/**
 * Static lookups that each create a new TextTable and return its portrait path, name or profile
 * text for an id. getLevelCode maps levels 1 to 5 to fixed codes, and any other level to 10.
 */
public class TextHelper {

    static String getPortraitPath(int id) {
        return new TextTable().getAvatarPath(id);
    }

    static String getCharacterName(int id) {
        return new TextTable().getName(id);
    }

    static int getLevelCode(int level) {
        switch (level) {
            case 1: return 11;
            case 2: return 15;
            case 3: return 14;
            case 4: return 13;
            case 5: return 12;
            default: return 10;
        }
    }

    static String getCharacterProfile(int id) {
        return new TextTable().getProfileText(id);
    }

}
