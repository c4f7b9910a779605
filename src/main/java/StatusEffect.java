/**
 * Describes one status effect by a numeric type code together with its amount, percent, round
 * count and success rate, and turns that into animations and player-facing text. getAnimation
 * loads one shared animation per animated type on first request and caches it in a static field.
 * releaseAnimations frees every cached animation and clears the fields, so a later getAnimation
 * call loads that animation again from its resource. getStatusText builds a short label from
 * percent and rounds. getStatusDetail builds a longer description with embedded marker characters
 * and an optional success-rate clause, and it always ends with an ampersand.
 */
public class StatusEffect {

    /**
     * Animation cache fields: each one stays null until getAnimation first asks for its type, and
     * it goes back to null after releaseAnimations. getAnimation also returns frozenAnim as its
     * fallback for types that have no animation of their own.
     */
    static Animation frozenAnim = null;

    static Animation sleepAnim = null;

    static Animation poisonAnim = null;

    static Animation fireAnim = null;

    static Animation cureAnim = null;

    static Animation defendUpAnim = null;

    static Animation powerUpAnim = null;

    static Animation powerDownAnim = null;

    static Animation defendDownAnim = null;

    static Animation luckUpAnim = null;

    static Animation luckDownAnim = null;

    static Animation tecDownAnim = null;

    static Animation tecUpAnim = null;

    static Animation speedUpAnim = null;

    static Animation speedDownAnim = null;

    static Animation magicDownAnim = null;

    /**
     * Effect type codes held in effectType; getAnimation, getStatusText and getStatusDetail switch
     * on them.
     */
    static final int TYPE_DAMAGE = 0;

    /**
     * TYPE_HEAL reads different fields in the two text methods: getStatusText prints percent,
     * while getStatusDetail prints amount.
     */
    static final int TYPE_HEAL = 1;

    static final int TYPE_HYPNOTIZE = 2;

    static final int TYPE_POISON = 3;

    static final int TYPE_FREEZE = 4;

    static final int TYPE_BURN = 5;

    static final int TYPE_CURE = 6;

    /**
     * Codes TYPE_REMOVE_SLEEP to TYPE_REMOVE_BURN (7 to 10) produce fixed text with no numbers in
     * both text methods and have no animation of their own.
     */
    static final int TYPE_REMOVE_SLEEP = 7;

    static final int TYPE_REMOVE_POISON = 8;

    static final int TYPE_REMOVE_FREEZE = 9;

    static final int TYPE_REMOVE_BURN = 10;

    /**
     * Resist codes 11 to 14 appear only in getStatusDetail. getStatusText returns an empty string
     * for them, and getAnimation falls back to frozenAnim.
     */
    static final int TYPE_RESIST_SLEEP = 11;

    static final int TYPE_RESIST_POISON = 12;

    static final int TYPE_RESIST_FREEZE = 13;

    static final int TYPE_RESIST_BURN = 14;

    /**
     * Codes 15 to 25 are stat changes, and each has its own animation. Both text methods format
     * them as a label, then percent with a percent sign, then a full-width comma, then rounds.
     */
    static final int TYPE_POWER_UP = 15;

    static final int TYPE_DEFENSE_UP = 16;

    static final int TYPE_LUCK_UP = 17;

    static final int TYPE_POWER_DOWN = 18;

    static final int TYPE_DEFENSE_DOWN = 19;

    static final int TYPE_LUCK_DOWN = 20;

    static final int TYPE_SPEED_UP = 21;

    static final int TYPE_SPEED_DOWN = 22;

    static final int TYPE_TECHNIQUE_UP = 23;

    static final int TYPE_TECHNIQUE_DOWN = 24;

    static final int TYPE_MAGIC_DOWN = 25;

    /**
     * Defaults to TYPE_DAMAGE, so an effect whose type is never set reads as a damage entry in
     * getStatusDetail. It also gets an empty getStatusText and the frozenAnim fallback from
     * getAnimation.
     */
    int effectType = 0;

    /**
     * Read only by the TYPE_DAMAGE and TYPE_HEAL cases of getStatusDetail, where it is printed
     * followed by a percent sign.
     */
    int amount;

    /**
     * Printed directly after its label with a percent sign. Neither text method limits its range,
     * so a value such as 150 or -5 appears exactly as stored.
     */
    int percent;

    /**
     * Number of rounds shown for the timed types. The TYPE_BURN case of getStatusDetail does not
     * print it, although the TYPE_BURN case of getStatusText does.
     */
    int rounds;

    /**
     * Zero suppresses the success-rate clause in getStatusDetail. Any other value, including a
     * negative one, is printed followed by a percent sign.
     */
    int successRate;

    boolean active = false;

    // Loads the animation for an effect type on first use and caches it.
    static Animation getAnimation(int type) {
        // Sleep, poison, freeze, burn and cure are matched in the outer switch, and every other
        // code drops into the nested switch. A code matched by neither, such as TYPE_DAMAGE,
        // TYPE_HEAL or the remove and resist codes, reaches the final return.
        switch(type) {
        case TYPE_HYPNOTIZE:
            // Check, then load: the first request builds the Animation from its resource path.
            // Later requests return that same instance until releaseAnimations clears the field.
            // For example, two calls with TYPE_POISON load once and return the same object both
            // times.
            if(sleepAnim == null) {
                sleepAnim = new Animation("/state/sleep.ani");
            }

            return sleepAnim;
        case TYPE_POISON:
            if(poisonAnim == null) {
                poisonAnim = new Animation("/state/zhongdu.ani");
            }

            return poisonAnim;
        case TYPE_FREEZE:
            if(frozenAnim == null) {
                frozenAnim = new Animation("/state/bingdong.ani");
            }

            return frozenAnim;
        case TYPE_BURN:
            if(fireAnim == null) {
                fireAnim = new Animation("/state/fire.ani");
            }

            return fireAnim;
        case TYPE_CURE:
            if(cureAnim == null) {
                cureAnim = new Animation("/state/cure.ani");
            }

            return cureAnim;
        default:
            switch(type) {
            // Stat-change codes 15 to 25 each map to their own cached field and resource,
            // following the same load-once pattern as the outer cases.
            case TYPE_POWER_UP:
                if(powerUpAnim == null) {
                    powerUpAnim = new Animation("/state/powerup.ani");
                }

                return powerUpAnim;
            case TYPE_DEFENSE_UP:
                if(defendUpAnim == null) {
                    defendUpAnim = new Animation("/state/defendup.ani");
                }

                return defendUpAnim;
            case TYPE_LUCK_UP:
                if(luckUpAnim == null) {
                    luckUpAnim = new Animation("/state/luckup.ani");
                }

                return luckUpAnim;
            case TYPE_POWER_DOWN:
                if(powerDownAnim == null) {
                    powerDownAnim = new Animation("/state/powerdown.ani");
                }

                return powerDownAnim;
            case TYPE_DEFENSE_DOWN:
                if(defendDownAnim == null) {
                    defendDownAnim = new Animation("/state/defenddown.ani");
                }

                return defendDownAnim;
            case TYPE_LUCK_DOWN:
                if(luckDownAnim == null) {
                    luckDownAnim = new Animation("/state/luckdown.ani");
                }

                return luckDownAnim;
            case TYPE_SPEED_UP:
                if(speedUpAnim == null) {
                    speedUpAnim = new Animation("/state/speedup.ani");
                }

                return speedUpAnim;
            case TYPE_SPEED_DOWN:
                if(speedDownAnim == null) {
                    speedDownAnim = new Animation("/state/speeddown.ani");
                }

                return speedDownAnim;
            case TYPE_TECHNIQUE_UP:
                if(tecUpAnim == null) {
                    tecUpAnim = new Animation("/state/tecup.ani");
                }

                return tecUpAnim;
            case TYPE_TECHNIQUE_DOWN:
                if(tecDownAnim == null) {
                    tecDownAnim = new Animation("/state/tecdown.ani");
                }

                return tecDownAnim;
            case TYPE_MAGIC_DOWN:
                if(magicDownAnim == null) {
                    magicDownAnim = new Animation("/state/magicdown.ani");
                }

                return magicDownAnim;
            }
        }

        // Fallback for codes without an animation. It is null unless a TYPE_FREEZE request has
        // loaded frozenAnim since the last release, so, for example, getAnimation(TYPE_HEAL)
        // returns null before any freeze lookup.
        return frozenAnim;
    }

    /**
     * Frees each cached animation through Animation.release and nulls its field, so the next
     * getAnimation call for that type reloads from its resource. Fields that are already null are
     * skipped, so calling this twice in a row makes the second call do nothing.
     */
    static void releaseAnimations() {
        if(frozenAnim != null) {
            Animation.release(frozenAnim);
        }

        if(sleepAnim != null) {
            Animation.release(sleepAnim);
        }

        // Nulling each field after its release stops getAnimation from handing the released
        // instance out again. frozenAnim and sleepAnim are both released before either field is
        // cleared.
        frozenAnim = null;
        sleepAnim = null;

        if(poisonAnim != null) {
            Animation.release(poisonAnim);
        }

        poisonAnim = null;

        if(fireAnim != null) {
            Animation.release(fireAnim);
        }

        fireAnim = null;

        if(cureAnim != null) {
            Animation.release(cureAnim);
        }

        cureAnim = null;

        if(defendUpAnim != null) {
            Animation.release(defendUpAnim);
        }

        defendUpAnim = null;

        if(powerUpAnim != null) {
            Animation.release(powerUpAnim);
        }

        powerUpAnim = null;

        if(powerDownAnim != null) {
            Animation.release(powerDownAnim);
        }

        powerDownAnim = null;

        if(defendDownAnim != null) {
            Animation.release(defendDownAnim);
        }

        defendDownAnim = null;

        if(luckUpAnim != null) {
            Animation.release(luckUpAnim);
        }

        luckUpAnim = null;

        if(luckDownAnim != null) {
            Animation.release(luckDownAnim);
        }

        luckDownAnim = null;

        if(tecDownAnim != null) {
            Animation.release(tecDownAnim);
        }

        tecDownAnim = null;

        if(tecUpAnim != null) {
            Animation.release(tecUpAnim);
        }

        tecUpAnim = null;

        if(speedUpAnim != null) {
            Animation.release(speedUpAnim);
        }

        speedUpAnim = null;

        if(speedDownAnim != null) {
            Animation.release(speedDownAnim);
        }

        speedDownAnim = null;

        if(magicDownAnim != null) {
            Animation.release(magicDownAnim);
        }

        magicDownAnim = null;
    }

    /**
     * Builds the short label for an effect. Codes with no case here, which are TYPE_DAMAGE and the
     * resist codes, return an empty string. For example, TYPE_POWER_UP with percent 20 and rounds
     * 3 gives its label, then "20%", a full-width comma, "3" and the trailing text.
     */
    static String getStatusText(StatusEffect e) {
        String s = "";
        switch(e.effectType) {
        case TYPE_HEAL:
            s = String.valueOf((new StringBuffer("H\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c")).append(e.percent).append("%"));
            break;
        case TYPE_HYPNOTIZE:
            // Hypnotize and freeze show only rounds; percent is not read for them.
            s = String.valueOf((new StringBuffer("Th\u00f4i\u00a0mi\u00ean")).append(e.rounds).append("hi\u1ec7p\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0h\u00e0nh\u00a0\u0111\u1ed9ng"));
            break;
        case TYPE_POISON:
            // Poison, burn and cure put rounds before the per-round percent, which is the reverse
            // of the order used by the stat-change cases below.
            s = String.valueOf((new StringBuffer("Tr\u00fang\u00a0\u0111\u1ed9c")).append(e.rounds).append("hi\u1ec7p\uff0cm\u1ed7i\u00a0hi\u1ec7p\u00a0t\u1ed5n\u00a0hao\u00a0th\u1ec3\u00a0l\u1ef1c").append(e.percent).append("%"));
            break;
        case TYPE_FREEZE:
            s = String.valueOf((new StringBuffer("B\u0103ng\u00a0gi\u00e1")).append(e.rounds).append("hi\u1ec7p\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0h\u00e0nh\u00a0\u0111\u1ed9ng"));
            break;
        case TYPE_BURN:
            s = String.valueOf((new StringBuffer("Thi\u00eau\u00a0\u0111\u1ed1t")).append(e.rounds).append("hi\u1ec7p\uff0cm\u1ed7i\u00a0hi\u1ec7p\u00a0t\u1ed5n\u00a0hao\u00a0th\u1ec3\u00a0l\u1ef1c").append(e.percent).append("%"));
            break;
        case TYPE_CURE:
            s = String.valueOf((new StringBuffer("H\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c")).append(e.rounds).append("hi\u1ec7p\uff0cm\u1ed7i\u00a0hi\u1ec7p\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c").append(e.percent).append("%"));
            break;
        case TYPE_REMOVE_SLEEP:
            // The remove codes read no numeric field, so their text never varies.
            s = "Gi\u1ea3i\u00a0tr\u1eeb\u00a0ng\u1ee7\u00a0m\u00ea";
            break;
        case TYPE_REMOVE_POISON:
            s = "Gi\u1ea3i\u00a0tr\u1eeb\u00a0tr\u00fang\u00a0\u0111\u1ed9c";
            break;
        case TYPE_REMOVE_FREEZE:
            s = "Gi\u1ea3i\u00a0tr\u1eeb\u00a0b\u0103ng\u00a0gi\u00e1";
            break;
        case TYPE_REMOVE_BURN:
            s = "Gi\u1ea3i\u00a0tr\u1eeb\u00a0thi\u00eau\u00a0\u0111\u1ed1t";
            break;
        case TYPE_POWER_UP:
            s = String.valueOf((new StringBuffer("T\u0103ng\u00a0l\u1ef1c\u00a0l\u01b0\u1ee3ng")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_DEFENSE_UP:
            s = String.valueOf((new StringBuffer("T\u0103ng\u00a0ph\u00f2ng\u00a0ng\u1ef1")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_LUCK_UP:
            s = String.valueOf((new StringBuffer("T\u0103ng\u00a0b\u1ea1o\u00a0k\u00edch")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_POWER_DOWN:
            s = String.valueOf((new StringBuffer("Gi\u1ea3m\u00a0l\u1ef1c\u00a0l\u01b0\u1ee3ng")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_DEFENSE_DOWN:
            s = String.valueOf((new StringBuffer("Gi\u1ea3m\u00a0ph\u00f2ng\u00a0ng\u1ef1")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_LUCK_DOWN:
            s = String.valueOf((new StringBuffer("Gi\u1ea3m\u00a0b\u1ea1o\u00a0k\u00edch")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_SPEED_UP:
            s = String.valueOf((new StringBuffer("T\u0103ng\u00a0m\u1eabn\u00a0ti\u1ec7p")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_SPEED_DOWN:
            s = String.valueOf((new StringBuffer("Gi\u1ea3m\u00a0m\u1eabn\u00a0ti\u1ec7p")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_TECHNIQUE_UP:
            s = String.valueOf((new StringBuffer("T\u0103ng\u00a0k\u1ef9\u00a0thu\u1eadt")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_TECHNIQUE_DOWN:
            s = String.valueOf((new StringBuffer("Gi\u1ea3m\u00a0k\u1ef9\u00a0thu\u1eadt")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        case TYPE_MAGIC_DOWN:
            s = String.valueOf((new StringBuffer("Gi\u1ea3m\u00a0tinh\u00a0th\u1ea7n\u00a0l\u1ef1c")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p"));
            break;
        default:
            break;
        }
        // Never null: a code with no case leaves the initial empty string.
        return s;
    }

    /**
     * Builds the longer description. Unlike getStatusText, its strings embed characters such as
     * '#', '$', '*', '/' and '&'. For example, TYPE_POISON with rounds 2, percent 10 and
     * successRate 50 gives the poison text with 2 and "10%" spliced in, then the success-rate
     * clause with "50%", then a final '&'.
     */
    static String getStatusDetail(StatusEffect e) {
        String s = "";
        switch(e.effectType) {
        case TYPE_DAMAGE:
            // Damage and heal read amount here rather than percent, so the percent figure in their
            // text comes from a different field than in getStatusText.
            s = String.valueOf((new StringBuffer("G\u00e2y\u00a0s\u00e1t\u00a0th\u01b0\u01a1ng\u00a0tuy\u1ec7t\u00a0k\u1ef9\uff0cgi\u1ea3m\u00a0th\u1ec3\u00a0l\u1ef1c\u00a0k\u1ebb\u00a0\u0111\u1ecbch#")).append(e.amount).append("%/"));
            break;
        case TYPE_HEAL:
            s = String.valueOf((new StringBuffer("H\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c$")).append(e.amount).append("%/"));
            break;
        case TYPE_HYPNOTIZE:
            // Hypnotize and freeze splice in only rounds, between their two fixed parts.
            s = String.valueOf((new StringBuffer("K\u00e8m\u00a0theo\u00a0hi\u1ec7u\u00a0\u1ee9ng\u00a0$th\u00f4i\u00a0mi\u00ean/\uff0ck\u1ebb\u00a0\u0111\u1ecbch#")).append(e.rounds).append("/hi\u1ec7p\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0h\u00e0nh\u00a0\u0111\u1ed9ng\uff0csau\u00a0khi\u00a0b\u1ecb\u00a0t\u1ea5n\u00a0c\u00f4ng\u00a0s\u1ebd\u00a0ph\u1ee5c\u00a0h\u1ed3i\u3002"));
            break;
        case TYPE_POISON:
            s = String.valueOf((new StringBuffer("K\u00e8m\u00a0theo\u00a0hi\u1ec7u\u00a0\u1ee9ng\u00a0$\u0111\u1ed9c\u00a0s\u00e1t/\uff0c#")).append(e.rounds).append("/hi\u1ec7p\uff0cm\u1ed7i\u00a0hi\u1ec7p\u00a0t\u1ed5n\u00a0hao\u00a0th\u1ec3\u00a0l\u1ef1c\u00a0k\u1ebb\u00a0\u0111\u1ecbch#").append(e.percent).append("%/\u3002"));
            break;
        case TYPE_FREEZE:
            s = String.valueOf((new StringBuffer("K\u00e8m\u00a0theo\u00a0hi\u1ec7u\u00a0\u1ee9ng\u00a0*b\u0103ng\u00a0gi\u00e1/\uff0ck\u1ebb\u00a0\u0111\u1ecbch#")).append(e.rounds).append("/hi\u1ec7p\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0h\u00e0nh\u00a0\u0111\u1ed9ng\u3002"));
            break;
        case TYPE_BURN:
            // Burn reads only percent; rounds does not appear in its detail text.
            s = String.valueOf((new StringBuffer("K\u00e8m\u00a0theo\u00a0hi\u1ec7u\u00a0\u1ee9ng\u00a0#thi\u00eau\u00a0\u0111\u1ed1t/\uff0cm\u1ed7i\u00a0hi\u1ec7p\u00a0t\u1ed5n\u00a0hao\u00a0th\u1ec3\u00a0l\u1ef1c\u00a0k\u1ebb\u00a0\u0111\u1ecbch#")).append(e.percent).append("%/\u3002"));
            break;
        case TYPE_CURE:
            // Cure splices in rounds and then percent, each preceded by '#' and followed by '/'.
            s = String.valueOf((new StringBuffer("K\u00e8m\u00a0theo\u00a0hi\u1ec7u\u00a0\u1ee9ng\u00a0$h\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c/\uff0c#")).append(e.rounds).append("/hi\u1ec7p\uff0cm\u1ed7i\u00a0hi\u1ec7p\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a0th\u1ec3\u00a0l\u1ef1c#").append(e.percent).append("%/"));
            break;
        case TYPE_REMOVE_SLEEP:
            // Remove and resist codes are fixed strings, so only the success-rate clause and the
            // final '&' can change the result for them.
            s = "$Hi\u1ec7u\u00a0\u1ee9ng\u00a0gi\u1ea3i\u00a0tr\u1eeb\u00a0ng\u1ee7\u00a0m\u00ea\u3002/";
            break;
        case TYPE_REMOVE_POISON:
            s = "$Hi\u1ec7u\u00a0\u1ee9ng\u00a0gi\u1ea3i\u00a0tr\u1eeb\u00a0tr\u00fang\u00a0\u0111\u1ed9c\u3002/";
            break;
        case TYPE_REMOVE_FREEZE:
            s = "$Hi\u1ec7u\u00a0\u1ee9ng\u00a0gi\u1ea3i\u00a0tr\u1eeb\u00a0b\u0103ng\u00a0gi\u00e1\u3002/";
            break;
        case TYPE_REMOVE_BURN:
            s = "$Hi\u1ec7u\u00a0\u1ee9ng\u00a0gi\u1ea3i\u00a0tr\u1eeb\u00a0thi\u00eau\u00a0\u0111\u1ed1t\u3002/";
            break;
        case TYPE_RESIST_SLEEP:
            s = "$Tr\u1ea1ng\u00a0th\u00e1i\u00a0kh\u00e1ng\u00a0ng\u1ee7\u00a0m\u00ea\u3002/";
            break;
        case TYPE_RESIST_POISON:
            s = "$Tr\u1ea1ng\u00a0th\u00e1i\u00a0kh\u00e1ng\u00a0tr\u00fang\u00a0\u0111\u1ed9c\u3002/";
            break;
        case TYPE_RESIST_FREEZE:
            s = "$Tr\u1ea1ng\u00a0th\u00e1i\u00a0kh\u00e1ng\u00a0b\u0103ng\u00a0gi\u00e1\u3002/";
            break;
        case TYPE_RESIST_BURN:
            s = "$Tr\u1ea1ng\u00a0th\u00e1i\u00a0kh\u00e1ng\u00a0thi\u00eau\u00a0\u0111\u1ed1t\u3002/";
            break;
        case TYPE_POWER_UP:
            // Stat-change entries use the same wording as getStatusText but add a leading '*' and
            // close with an ideographic full stop and '/'.
            s = String.valueOf((new StringBuffer("*T\u0103ng\u00a0l\u1ef1c\u00a0l\u01b0\u1ee3ng")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_DEFENSE_UP:
            s = String.valueOf((new StringBuffer("*T\u0103ng\u00a0ph\u00f2ng\u00a0ng\u1ef1")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_LUCK_UP:
            s = String.valueOf((new StringBuffer("*T\u0103ng\u00a0b\u1ea1o\u00a0k\u00edch")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_POWER_DOWN:
            s = String.valueOf((new StringBuffer("*Gi\u1ea3m\u00a0l\u1ef1c\u00a0l\u01b0\u1ee3ng")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_DEFENSE_DOWN:
            s = String.valueOf((new StringBuffer("*Gi\u1ea3m\u00a0ph\u00f2ng\u00a0ng\u1ef1")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_LUCK_DOWN:
            s = String.valueOf((new StringBuffer("*Gi\u1ea3m\u00a0b\u1ea1o\u00a0k\u00edch")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_SPEED_UP:
            s = String.valueOf((new StringBuffer("*T\u0103ng\u00a0m\u1eabn\u00a0ti\u1ec7p")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_SPEED_DOWN:
            s = String.valueOf((new StringBuffer("*Gi\u1ea3m\u00a0m\u1eabn\u00a0ti\u1ec7p")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_TECHNIQUE_UP:
            s = String.valueOf((new StringBuffer("*T\u0103ng\u00a0k\u1ef9\u00a0thu\u1eadt")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_TECHNIQUE_DOWN:
            s = String.valueOf((new StringBuffer("*Gi\u1ea3m\u00a0k\u1ef9\u00a0thu\u1eadt")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        case TYPE_MAGIC_DOWN:
            s = String.valueOf((new StringBuffer("*Gi\u1ea3m\u00a0tinh\u00a0th\u1ea7nl\u1ef1c")).append(e.percent).append("%\uff0c").append(e.rounds).append("hi\u1ec7p\u3002/"));
            break;
        // An unknown code leaves s empty, so the result is just the success-rate clause, if any,
        // followed by '&'.
        default:
            break;
        }
        // Append the chance of the effect taking hold, when one is set.
        if(e.successRate != 0) {
            s = String.valueOf(s).concat(String.valueOf((new StringBuffer("&T\u1ef7\u00a0l\u1ec7\u00a0th\u00e0nh\u00a0c\u00f4ng\u00a0l\u00e0\u00a0")).append(e.successRate).append("%\u3002")));
        }
        s = String.valueOf(s);
        // The final '&' is appended in every case. Even with an unmatched code and a zero
        // successRate, the result is the one-character string "&", never an empty one.
        s = s.concat("&");
        return s;
    }
}
