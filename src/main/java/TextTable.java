/**
 * Maps a character index to its avatar image path, profile text and display name. All three
 * methods use the same cases: 0 to 4 each have their own entry, and every other index, negative
 * ones included, gets the default entry. The three switches stay aligned only if they change
 * together.
 */
public class TextTable {

    /**
     * Returns a classpath resource path. Any index outside 0 to 4 gets the default image.
     */
    String getAvatarPath(int characterIdx) {
        String filePath = "";
        switch (characterIdx) {
            case 0:
                filePath = "/head/xiaoling.png";
                break;
            case 1:
                filePath = "/head/lingyin.png";
                break;
            case 2:
                filePath = "/head/zhima.png";
                break;
            case 3:
                filePath = "/head/xuenai.png";
                break;
            case 4:
                filePath = "/head/ling.png";
                break;
            default:
                filePath = "/head/qianying.png";
                break;
        }
        return filePath;
    }

    /**
     * Each result is a fixed literal, and the name that getName returns for the same index appears
     * inside the matching profile text.
     */
    String getProfileText(int characterIdx) {
        String txt = "";
        switch (characterIdx) {
            case 0:
                txt = "H\u1ecd\u00a0t\u00ean\uff1aTi\u1ec3u\u00a0\u0110\u1ed3ng&Chi\u1ec1u\u00a0cao\uff1a163cm";
                break;
            case 1:
                txt = "H\u1ecd\u00a0t\u00ean\uff1aL\u0103ng\u00a0\u00c2m&Chi\u1ec1u\u00a0cao\uff1a158cm";
                break;
            case 2:
                txt = "H\u1ecd\u00a0t\u00ean\uff1aDi\u00a0H\u01b0\u01a1ng&Chi\u1ec1u\u00a0cao\uff1a165cm";
                break;
            case 3:
                txt = "H\u1ecd\u00a0t\u00ean\uff1aTuy\u1ebft\u00a0M\u1ef9&Chi\u1ec1u\u00a0cao\uff1a150cm";
                break;
            case 4:
                txt = "H\u1ecd\u00a0t\u00ean\uff1aDao&Chi\u1ec1u\u00a0cao\uff1a168cm";
                break;
            default:
                txt = "H\u1ecd\u00a0t\u00ean\uff1aThi\u00ean\u00a0\u1ea2nh&Chi\u1ec1u\u00a0cao\uff1a165cm";
                break;
        }
        return txt;
    }

    /**
     * For any index outside 0 to 4, such as -1 or 5, returns the name that matches the other two
     * methods' default entry.
     */
    String getName(int characterIdx) {
        String text = "";
        switch (characterIdx) {
            case 0:
                text = "Ti\u1ec3u\u00a0\u0110\u1ed3ng";
                break;
            case 1:
                text = "L\u0103ng\u00a0\u00c2m";
                break;
            case 2:
                text = "Di\u00a0H\u01b0\u01a1ng";
                break;
            case 3:
                text = "Tuy\u1ebft\u00a0M\u1ef9";
                break;
            case 4:
                text = "Dao";
                break;
            default:
                text = "Thi\u00ean\u00a0\u1ea2nh";
                break;
        }
        return text;
    }
}
