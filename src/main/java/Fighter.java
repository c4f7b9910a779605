/*
 * Models one battle combatant (stats, learned skills, equipped items, status effects and animation
 * stage) and gathers the static helpers that act on a Fighter passed in. loadMonsters parses
 * monster.txt into the shared monsterTable, which the constructor, stat rolls and name and drop
 * lookups index by charType, so it must run before any Fighter is built. Each frame, tick advances
 * the stage held in state and draw renders that stage, with updateStun applying the pending
 * popupValue to hp when a hit ends. The melee phase and its timer are static, so all fighters
 * share one attack sequence. refreshStats rebuilds current stats from base values, equipment, the
 * stat modifier and party tags, in that order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Fighter {

  /**
   * Filled by loadMonsters and indexed by position, which callers pass as charType; it stays null
   * until loading, so every lookup below needs it first.
   */
  static MonsterData[] monsterTable = null;
  public static final int CAP_LIMIT = 187;
  public static final int ROUND_LIMIT = 145;
  public static int turnDelay = 40;
  int frameCounter2 = 0;
  static final int[][] hitBoxTable = { { 0, 0, 8, 14 }, { 8, 0, 25, 14 }, { 33, 0, 23, 8 } };
  public static final int ACTION_ATTACK = 0;
  public static final int ACTION_DEFEND = 1;
  public static final int ACTION_SKILL = 2;
  public static final int ACTION_ITEM = 3;
  public static final int PERCENT_MAX = 100;
  public static final int STATE_DEAD = 8;
  public static final int STATE_STUNNED = 6;
  /**
   * The STAGE_ values are the values of state; tick picks the update and draw picks the renderer
   * from them.
   */
  public static final int STAGE_IDLE = 0;
  public static final int STAGE_MELEE = 1;
  public static final int STAGE_STRUCK = 2;
  public static final int STAGE_DYING = 3;
  public static final int STAGE_SLIDE_IN = 4;
  public static final int STAGE_SKILL_HIT = 5;
  public static final int STAGE_SKILL_CAST = 6;
  public static final int STAGE_ESCAPE = 7;
  public static final int STAGE_WITHDRAWN = 8;
  public static final int STAGE_PAUSE = 9;
  int posX;
  int posY;
  int frameWidth;
  int frameHeight;
  String name = "";
  /**
   * Set by startSkill and read by updateSkillCast, where entry i belongs to game.skillTargets[i],
   * so it must be at least as long as that array.
   */
  StatusEffect[] targetEffects;
  /**
   * Set true when a melee attack or skill finishes and false after a slide-in; drawIdle adds
   * actedImage above the sprite while it is true.
   */
  boolean finished = false;
  boolean hidden = false;
  GameScreen game;
  int baseHp;
  int charType;
  /**
   * Current HP, kept at or below maxHpCap by takeDamage and the heal step of updateSkillCast.
   */
  int hp;
  /**
   * Base maximum HP from the rolled stats and level gains; recalcStats starts from it before
   * equipment and tags are added.
   */
  int maxHp;
  /**
   * Effective maximum HP after equipment and tags; recalcStats compares it with hp to carry the HP
   * already lost into a rebuild.
   */
  int maxHpCap;
  int attack;
  int atkBase;
  int luck;
  int luckBase;
  int mag;
  int magBase;
  int defense;
  int defBase;
  int speed;
  int spdBase;
  /**
   * Effective maximum MP; mpBase holds the base value, in the same way maxHpCap and maxHp work for
   * HP.
   */
  int maxMp;
  int mp;
  int mpBase;
  int state;
  /**
   * Set to 20 on entering a struck, skill-hit or pause stage; updateStun counts it down and
   * applies popupValue when it reaches zero.
   */
  int stunTimer = 0;
  /**
   * The dying stage's progress from 0 to 8; updateSlide raises it and drawFlicker uses it to set
   * how often the sprite blinks.
   */
  int slideOffset = 0;
  /**
   * Ticks until the next slideOffset step; drawFlicker also reads it as its blink clock.
   */
  int waitCounter = 0;
  /**
   * The pending HP change: shown by the popup in draw and added to hp by updateStun through
   * takeDamage.
   */
  int popupValue = 0;
  /**
   * Holds startAttack's hpChange until the strike frame of updateAttack passes it to
   * applyStatusEffect on the target.
   */
  int attackValue = 0;
  /**
   * Counts up from 0 in the stun stages and stops at 15; drawHit shows its overlays only while it
   * is below 10.
   */
  int hitFrame = 0;
  /**
   * Starts at 20 in startSkill and counts down only while the cast animation plays; drawCast shows
   * the cast overlay while it is above 8.
   */
  int castTimer = 0;
  /**
   * Length of skill phase 0 in ticks; startSkill sets it to 10.
   */
  int actionTimer = 0;
  Battle skillCast = null;
  int level = 0;
  int expPoints = 0;
  int expToNext = 0;
  /**
   * Six rows of skills; column 0 holds the skill type or -1 for an empty row, and column 1 holds
   * the value given to addSkill.
   */
  int[][] skillTable = new int[6][3];
  boolean alive = true;
  /**
   * The item checked first by rollResist and updateAttack; refreshStats adds its bonuses before
   * the slot items.
   */
  Action equipped;
  /**
   * One entry per id in slotGroups, at the same index; null means the slot is empty.
   */
  Action[] equipmentSlots;
  /**
   * The Action ids in the order given by Action.listIds; indexOfId maps an id to its slot index.
   */
  int[] slotGroups;
  /**
   * A value of -1 hides the popup; setPopup starts it at 20, tick lowers it by one, and draw lifts
   * the popup as it falls.
   */
  int popupTimer = -1;
  int skillCount = 0;
  int variant = 0;
  /**
   * -1 moves the fighter through game.playerSlideX; any other value moves it through
   * game.enemySlideX.
   */
  int side = 0;
  int animVariant = 0;
  int frameCounter = 0;
  boolean pending = false;
  /**
   * The action row of the fighter's Animation that is drawn; animFrame is the frame inside that
   * row.
   */
  int animIndex = 0;
  int animFrame = 0;
  /**
   * The one active condition (sleep, poison, freeze, burn or cure); a new one replaces it.
   */
  StatusEffect condition = null;
  /**
   * The one active stat modifier; applyPassive scales stats by its percent, and a new modifier
   * replaces it.
   */
  StatusEffect statModifier = null;
  boolean[] usedFlags = new boolean[2];
  int spare = 0;
  int monsterIndex = 0;
  int pendingValue = 0;
  boolean revived = false;
  int lastDamage = 0;
  int hitsTaken = 0;
  int lastType = 0;
  boolean critical = false;
  /**
   * Static, so the melee sequence is shared by all fighters; startAttack resets it and
   * drawAttackPhase reads it to place the attacker.
   */
  static int attackPhase = 0;
  static int stateTimer = 0;

  /**
   * Races 1 to 4 map to race names, and any other value falls back to the first one.
   */
  public static String getRaceName(int raceId) {
    String raceName = "Nh\u00e2n\u00a0ch\u00fang";
    switch (raceId) {
      case 1:
      // Race 1 and any id outside 2 to 4 share this branch, so an unknown id gives the first name.
      default:
        raceName = "Nh\u00e2n\u00a0ch\u00fang";
        break;
      case 2:
        raceName = "Qu\u1ef7\u00a0ch\u00fang";
        break;
      case 3:
        raceName = "Th\u00fa\u00a0ch\u00fang";
        break;
      case 4:
        raceName = "Th\u1ea7n\u00a0ch\u00fang";
    }
    return raceName;
  }

  /** The race of a monster type, as getRaceName names it. */
  static String getFighterCategory(int charType, GameScreen game) {
    // Reads monsterTable directly, so loadMonsters must have run and charType must be a valid
    // index.
    return getRaceName(monsterTable[charType].type);
  }

  /** A label in the "*" colour of Gfx.drawColoredText. */
  static String formatLabel(String s) {
    return "*" + s + "/";
  }

  public static Animation getFighterImage(int charType, GameScreen game) {
    // A new MonsterImageLoader is built on each call, and the update and draw paths call this
    // every tick.
    return new MonsterImageLoader(game).getMonsterImage(charType);
  }

  /**
   * Returns the index of targetId in slotGroups, or -1 when it is absent.
   */
  static int indexOfId(Fighter fighter, int targetId) {
    int idx = -1;
    // Linear scan that returns the first match.
    for (int i = 0;i < fighter.slotGroups.length;i++) {
      if (fighter.slotGroups[i] == targetId) {
        idx = i;
        break;
      }
    }
    return idx;
  }

  /**
   * Rolls the base stats with random bonuses and rebuilds the current stats, then levels up
   * without forcing until level reaches targetLevel, so each level can still skip its gains.
   */
  static void growToLevel(Fighter fighter, int targetLevel) {
    int[] baseStats = getMonsterStats(fighter.charType, fighter.game);
    // Each base stat comes from the monster's stat row plus a random bonus, with a larger bonus
    // range for HP and MP (20) than for the other stats.
    fighter.maxHp = baseStats[0] + Gfx.randomInt(GameScreen.random, 20);
    fighter.mpBase = baseStats[1] + Gfx.randomInt(GameScreen.random, 20);
    fighter.atkBase = baseStats[2] + Gfx.randomInt(GameScreen.random, 8);
    fighter.magBase = baseStats[3] + Gfx.randomInt(GameScreen.random, 8);
    fighter.defBase = baseStats[4] + Gfx.randomInt(GameScreen.random, 5);
    fighter.spdBase = baseStats[5] + Gfx.randomInt(GameScreen.random, 6);
    fighter.luckBase = baseStats[6] + Gfx.randomInt(GameScreen.random, 5);
    // A new fighter has hp and mp at 0, so recalcStats fills both to their maxima before any level
    // is gained.
    recalcStats(fighter);
    while (fighter.level < targetLevel) Fighter.levelUp(fighter, false);
  }

  /**
   * Clears the equipped item and builds slotGroups and equipmentSlots with the same length, one
   * empty slot per Action id.
   */
  static void initEquipmentSlots(Fighter fighter) {
    fighter.equipped = null;
    int ids[] = Action.listIds();
    fighter.slotGroups = new int[ids.length];
    fighter.equipmentSlots = new Action[ids.length];
    for (int i = 0;i < ids.length;i++) fighter.slotGroups[i] = ids[i];
  }

  /**
   * monsterTable must be loaded, because the constructor reads the monster's skill list. Stats are
   * left at zero for growToLevel or the caller to set.
   */
  public Fighter(GameScreen g, int characterId) {
    revived = false;
    frameCounter = 0;
    skillCount = 0;
    variant = 0;
    for (int i = 0;i < usedFlags.length;i++) usedFlags[i] = false;
    pending = false;
    initEquipmentSlots(this);
    // game is set before experienceForLevel is called, which reads it.
    game = g;
    charType = characterId;
    hidden = false;
    level = 1;
    // Column 0 set to -1 marks a row as empty. addSkill and hasSkill depend on this
    // marker.
    for (int i = 0;i < skillTable.length;i++) skillTable[i][0] = -1;
    alive = true;
    expPoints = 0;
    // The threshold for moving past level 1.
    expToNext = game.experienceForLevel(this, level);
    // A new fighter knows its kind's skills (monster.txt @skill) at level 1.
    for (int i = 0;i < monsterTable[charType].skills.length;i++) addSkill(this, monsterTable[charType].skills[i], 1);
  }

  /**
   * When a popup is already showing, only its value changes and its timer keeps running, so the
   * number keeps rising from where it is.
   */
  static void setPopup(Fighter fighter, int value) {
    fighter.popupValue = value;
    if (fighter.popupTimer < 0) fighter.popupTimer = 20;
  }

  /**
   * Each row is read by levelUp as {amount, chance} for HP, MP, attack, magic, defense, speed and
   * luck, in that order.
   */
  static int[][] getStatGrowth(int charType, GameScreen game) {
    return new MonsterImageLoader(game).computeStatRanges(charType);
  }

  static void levelUp(Fighter fighter, boolean forced) {
    fighter.level++;
    // Surplus experience carries over and a shortfall floors at 0. For example, 130 points against
    // a threshold of 100 leaves 30.
    fighter.expPoints -= fighter.expToNext;
    if (fighter.expPoints < 0) fighter.expPoints = 0;
    // The threshold is recomputed only after level is incremented, so it is the requirement
    // for the next level and not the one just reached.
    fighter.expToNext = fighter.game.experienceForLevel(fighter, fighter.level);
    if (!forced) {
      // An unforced level-up is lost when this roll returns 0: the level and threshold still
      // change, but no stat grows.
      if (Gfx.randomInt(GameScreen.random, 9) == 0) return;
    }
    int[][] ranges = getStatGrowth(fighter.charType, fighter.game);
    for (int i = 0;i < ranges.length;i++) {
      int[] range = ranges[i];
      // range[1] is the percent chance for this stat to grow; a roll above it skips the stat.
      if (Gfx.randomInt(GameScreen.random, 100) > range[1]) continue;
      int gain = 0;
      gain += range[0] / 2;
      // The gain is half of range[0] plus a random part below half of it. For example, an amount
      // of 10 gives 5 plus a roll of up to 5.
      gain += Gfx.randomInt(GameScreen.random, range[0] / 2);
      switch (i) {
        case 0:
          // The current, effective and base values are all raised, so the gain stays after the
          // next refreshStats without being counted twice.
          fighter.hp += gain;
          fighter.maxHpCap += gain;
          fighter.maxHp += gain;
        break;

        case 1:
          fighter.mp += gain;
          fighter.maxMp += gain;
          fighter.mpBase += gain;
        break;

        case 2:
          fighter.attack += gain;
          fighter.atkBase += gain;
        break;

        case 3:
          fighter.mag += gain;
          fighter.magBase += gain;
        break;

        case 4:
          fighter.defense += gain;
          fighter.defBase += gain;
        break;

        case 5:
          fighter.speed += gain;
          fighter.spdBase += gain;
        break;

        case 6:
          fighter.luck += gain;
          fighter.luckBase += gain;
        break;
      }
    }
  }

  static int getMonsterHp(int monsterId, GameScreen game) {
    return monsterTable[monsterId].hp;
  }

  /**
   * Compares column 0 of every row with type and returns on the first match.
   */
  static boolean hasSkill(Fighter fighter, int type) {
    boolean found = false;
    for (int i = 0;i < fighter.skillTable.length;i++) {
      if (type == fighter.skillTable[i][0]) {
        found = true;
        return found;
      }
    }
    return found;
  }

  static boolean addSkill(Fighter fighter, int type, int value) {
    boolean added = false;
    // Refuses when six skills are held or the type is already known; otherwise it fills the first
    // row whose column 0 is -1.
    if (fighter.skillCount >= 6) return added;
    if (hasSkill(fighter, type)) return added;
    for (int i = 0;i < fighter.skillTable.length;i++) {
      if (fighter.skillTable[i][0] == -1) {
        fighter.skillTable[i][0] = type;
        fighter.skillTable[i][1] = value;
        fighter.skillCount++;
        added = true;
        break;
      }
    }
    return added;
  }

  static void startSkill(Fighter fighter, int skillId, StatusEffect[] effects, int skillLevel, Fighter[] targets) {
    fighter.skillCast = null;
    fighter.skillCast = new Battle(fighter.game, skillId, skillLevel);
    // The direction is 1 when the caster is game.playerActor and -1 otherwise.
    fighter.skillCast.setTargets(fighter == fighter.game.playerActor ? 1 : -1, targets);
    fighter.state = STAGE_SKILL_CAST;
    // castTimer drives the overlay in drawCast, and actionTimer sets how long phase 0 lasts in
    // updateSkillCast.
    fighter.castTimer = 20;
    fighter.actionTimer = 10;
    fighter.targetEffects = effects;
    fighter.popupValue = 0;
    // Types 0, 1 and 2 cast with action 1 in low-detail mode and with the second-to-last action
    // otherwise. Every other type uses action 0.
    if (fighter.charType == 0 || fighter.charType == 1 || fighter.charType == 2) {
      if (GameScreen.instance.lowDetail) fighter.animIndex = 1; else {
        Animation img = Fighter.getFighterImage(fighter.charType, fighter.game);
        int dirCount = Animation.getActionCount(img);
        fighter.animIndex = dirCount - 2;
      }
    } else {
      fighter.animIndex = 0;
    }
    fighter.animFrame = 0;
  }

  static void enterSlideIn(Fighter fighter, int side) {
    fighter.side = side;
    // Hides any popup still showing so it does not follow the sprite as it moves.
    fighter.popupTimer = -1;
    fighter.state = STAGE_SLIDE_IN;
  }

  static void enterFleeStage(Fighter fighter, int side) {
    fighter.side = side;
    fighter.popupTimer = -1;
    fighter.state = STAGE_ESCAPE;
  }

  /**
   * Returns the fighter to idle on its first animation action; every stage that ends calls this.
   */
  static void resetStage(Fighter fighter) {
    fighter.popupTimer = -1;
    fighter.castTimer = 0;
    fighter.state = STAGE_IDLE;
    fighter.animIndex = 0;
    fighter.animFrame = 0;
  }

  static void startAttack(Fighter fighter, int hpChange, boolean critical, int side) {
    // Resets the shared melee phase and timer, so starting any attack restarts the sequence for
    // all fighters.
    attackPhase = 0;
    stateTimer = 0;
    fighter.critical = critical;
    fighter.popupTimer = -1;
    fighter.state = STAGE_MELEE;
    fighter.side = side;
    fighter.animVariant = 0;
    fighter.attackValue = hpChange;
    // For a negative hpChange, meaning damage, an expired equipped item is replaced before the
    // attack starts.
    if (fighter.attackValue < 0 && fighter.equipped != null && fighter.game.checkExpired(fighter.equipped)) {
      Action newAction = Action.create(fighter.equipped.id, fighter.game);
      fighter.game.moveItemToSlot(fighter, newAction);
    }
    Animation charImg = Fighter.getFighterImage(fighter.charType, fighter.game);
    int dirCount = Animation.getActionCount(charImg);
    // Types 0, 1 and 2 wind up with the second-to-last action, the same one startSkill uses; the
    // others use action 0.
    if (fighter.charType == 0 || fighter.charType == 1 || fighter.charType == 2) fighter.animIndex = dirCount - 2; else fighter.animIndex = 0;
    fighter.animFrame = 0;
  }

  static void enterWaitStage(Fighter fighter) {
    fighter.popupTimer = -1;
    // Uses the same 20-tick countdown as the other stun stages.
    fighter.stunTimer = 20;
    // The state changes to 9 only when playerActor is not enemyActor. Otherwise only the timers reset
    // and the state stays as it was.
    if (fighter.game.playerActor != fighter.game.enemyActor) fighter.state = STAGE_PAUSE;
  }

  static void enterHitStage(Fighter fighter) {
    // A sleep status is cleared when the fighter is hit, the same as in applyStatusEffect.
    if (fighter.condition != null && fighter.condition.effectType == StatusEffect.TYPE_HYPNOTIZE) fighter.condition = null;
    fighter.popupTimer = -1;
    // The HP change is not set here. updateStun later applies whatever popupValue holds, which
    // updateSkillCast sets through setPopup.
    fighter.state = STAGE_SKILL_HIT;
    fighter.stunTimer = 20;
  }

  /**
   * Sums the chance values of every equipped item whose status type equals resistType, then rolls
   * once. It returns true, meaning the effect is resisted, only if the sum is positive and the
   * roll is no higher than the sum.
   */
  static boolean rollResist(Fighter attacker, Fighter defender, int resistType) {
    int resist = 0;
    if (defender.equipped != null) {
      StatusEffect status = Action.findStatus(defender.equipped, defender.equipped.id, attacker.game);
      if (status != null && status.effectType == resistType) resist += Action.findStatus(defender.equipped, defender.equipped.id, attacker.game).successRate;
    }
    for (int i = 0;i < defender.equipmentSlots.length;i++) {
      if (defender.equipmentSlots[i] == null) continue;
      StatusEffect status = Action.findStatus(defender.equipmentSlots[i], defender.equipmentSlots[i].id, attacker.game);
      if (status != null && status.effectType == resistType) resist += Action.findStatus(defender.equipmentSlots[i], defender.equipmentSlots[i].id, attacker.game).successRate;
    }
    int roll = Gfx.randomInt(GameScreen.random, 100);
    if (resist > 0) {
      // A sum of 100 or more is lowered to 98, so a roll above 98 still lets the effect land.
      if (resist >= 100) resist = 98;
      if (roll <= resist) return true;
    }
    return false;
  }

  static boolean canApplyEffect(Fighter attacker, Fighter defender, StatusEffect effect) {
    // Only sleep, poison, freeze and burn can be resisted, each by its own resist type; every
    // other effect applies.
    switch (effect.effectType) {
      default:
      break;

      case StatusEffect.TYPE_HYPNOTIZE:
        if (rollResist(attacker, defender, StatusEffect.TYPE_RESIST_SLEEP)) return false; else return true;

      case StatusEffect.TYPE_POISON:
        if (rollResist(attacker, defender, StatusEffect.TYPE_RESIST_POISON)) return false; else return true;

      case StatusEffect.TYPE_FREEZE:
        if (rollResist(attacker, defender, StatusEffect.TYPE_RESIST_FREEZE)) return false; else return true;

      case StatusEffect.TYPE_BURN:
        if (rollResist(attacker, defender, StatusEffect.TYPE_RESIST_BURN)) return false; else return true;
    }
    return true;
  }

  static void applyStatusEffect(Fighter fighter, int hpChange, StatusEffect effect, boolean highlight) {
    // The flash follows the critical flag and is cleared by updateStun when the stun ends.
    fighter.game.flashing = highlight;
    if (fighter.condition != null && fighter.condition.effectType == StatusEffect.TYPE_HYPNOTIZE) fighter.condition = null;
    if (effect != null) {
      // Passes the struck fighter as both attacker and defender, so the resist sums come from that
      // fighter's own items.
      if (canApplyEffect(fighter, fighter, effect)) {
        // The dialog appears only when the effect is a different object from the current
        // condition, so reapplying the same effect is silent.
        if (fighter.condition != effect) GameScreen.queueDialog(new StringBuffer(String.valueOf(fighter.game.getFighterName(fighter, true))).append(StatusEffect.getStatusText(effect)).toString(), null);
        fighter.condition = effect;
        Fighter.refreshStats(fighter);
      }
    }
    // hp is not changed here; updateStun adds popupValue through takeDamage after the 20-tick
    // stun.
    fighter.state = STAGE_STRUCK;
    fighter.stunTimer = 20;
    fighter.hitFrame = 0;
    fighter.popupValue = hpChange;
    setPopup(fighter, fighter.popupValue);
    // When the hit deals damage, each expired slot item is replaced with a new Action of the same
    // id through moveItemToSlot.
    if (hpChange < 0) for (int i = 0;i < fighter.equipmentSlots.length;i++) {
      if (fighter.equipmentSlots[i] != null && fighter.game.checkExpired(fighter.equipmentSlots[i])) {
        Action newAction = Action.create(fighter.equipmentSlots[i].id, fighter.game);
        fighter.game.moveItemToSlot(fighter, newAction);
      }
    }
  }

  static boolean canTakeStatus(Fighter user, int statusType) {
    // For each of the four statuses the lower skill id blocks it only on a roll below 30, and the
    // higher id always blocks it. A block queues a line after the fighter's name and returns
    // false.
    if (statusType == StatusEffect.TYPE_HYPNOTIZE) {
      if (hasSkill(user, 57) && Gfx.randomInt(GameScreen.random, 100) < 30) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0Tinh\u00a0Th\u1ea7n\u00a0Qu\u00fdnh\u00a0Qu\u00fdnh\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0ng\u1ee7\u00a0m\u00ea").toString());
        return false;
      }
      if (hasSkill(user, 58)) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0T\u00e2m\u00a0T\u0129nh\u00a0Th\u1ea7n\u00a0Minh\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0ng\u1ee7\u00a0m\u00ea").toString());
        return false;
      }
    }
    if (statusType == StatusEffect.TYPE_FREEZE) {
      if (hasSkill(user, 53) && Gfx.randomInt(GameScreen.random, 100) < 30) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0H\u1ecfa\u00a0Li\u1ec7t\u00a0Chi\u00a0Th\u00e2n\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0b\u0103ng\u00a0gi\u00e1").toString());
        return false;
      }
      if (hasSkill(user, 54)) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0Ph\u00e1\u00a0K\u00e9n\u00a0H\u00f3a\u00a0Ti\u00ean\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0b\u0103ng\u00a0gi\u00e1").toString());
        return false;
      }
    }
    if (statusType == StatusEffect.TYPE_BURN) {
      if (hasSkill(user, 55) && Gfx.randomInt(GameScreen.random, 100) < 30) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0Th\u1ee7y\u00a0Long\u00a0H\u1ed9\u00a0Th\u1ec3\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0thi\u00eau\u00a0\u0111\u1ed1t").toString());
        return false;
      }
      if (hasSkill(user, 56)) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0Huy\u1ec5n\u00a0H\u1ecfa\u00a0Th\u00e0nh\u00a0V\u00e2n\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0thi\u00eau\u00a0\u0111\u1ed1t").toString());
        return false;
      }
    }
    if (statusType == StatusEffect.TYPE_POISON) {
      if (hasSkill(user, 51) && Gfx.randomInt(GameScreen.random, 100) < 30) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0B\u00e1ch\u00a0\u0110\u1ed9c\u00a0B\u1ea5t\u00a0X\u00e2m\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0tr\u00fang\u00a0\u0111\u1ed9c").toString());
        return false;
      }
      if (hasSkill(user, 52)) {
        user.game.addPendingLine(new StringBuffer(String.valueOf(user.game.getFighterName(user, true))).append("S\u1eed\u00a0d\u1ee5ng\u00a0V\u1ea1n\u00a0\u0110\u1ed9c\u00a0T\u1ea3n\u00a0T\u1eadn\u00a0mi\u1ec5n\u00a0d\u1ecbch\u00a0tr\u00fang\u00a0\u0111\u1ed9c").toString());
        return false;
      }
    }
    return true;
  }

  static void endBattle(Fighter fighter) {
    fighter.popupTimer = -1;
    // Starts the dying slide; waitCounter at 0 makes the first updateSlide call step at once.
    fighter.state = STAGE_DYING;
    fighter.waitCounter = 0;
    fighter.slideOffset = 0;
    fighter.game.addPendingLine(new StringBuffer(String.valueOf(fighter.game.getFighterName(fighter, true))).append("\u00a0\u0110\u00e3\u00a0tr\u1eadn\u00a0vong").toString());
  }

  /**
   * In phase 2 the cast animation plays, then the wave starts. In phase 0 each wave result in
   * targetEffects[i] is applied to skillTargets[i], so targetEffects must be at least as long as
   * skillTargets.
   */
  static void updateSkillCast(Fighter fighter) {
    if (fighter.skillCast.phase == 2) {
      fighter.castTimer--;
      if (fighter.castTimer < 0) fighter.castTimer = -1;
      // Single-frame actions advance every 15 animation ticks and longer ones every 3, so a still
      // image is held longer before the wave starts.
      if (Animation.frameCount(Fighter.getFighterImage(fighter.charType, fighter.game), fighter.animIndex) <= 1) {
        if (GameScreen.animTick % 15 == 0) fighter.animFrame++;
      } else if (GameScreen.animTick % 3 == 0) fighter.animFrame++;
      if (fighter.animFrame >= Animation.frameCount(Fighter.getFighterImage(fighter.charType, fighter.game), fighter.animIndex)) {
        fighter.animIndex = 0;
        fighter.animFrame = 0;
        fighter.castTimer = -1;
        fighter.skillCast.startWave();
      }
    }
    // The wave advances on every tick, whatever the phase.
    fighter.skillCast.updateWave();
    if (fighter.skillCast.phase == 0) {
      for (int i = 0;i < fighter.game.skillTargets.length;i++) {
        // Phase 0 repeats this loop on each of its 10 ticks; setPopup only restarts a hidden
        // popup, so the repeats only refresh the value.
        if (fighter.targetEffects[i].amount != 0) Fighter.setPopup(fighter.game.skillTargets[i], fighter.targetEffects[i].amount);
        switch (fighter.targetEffects[i].effectType) {
          default:
          break;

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
            // The identity check lets the dialog and the stat refresh run once, even though the
            // loop repeats every tick, and a new modifier replaces the target's old one.
            if (fighter.targetEffects[i].active && fighter.game.skillTargets[i].statModifier != fighter.targetEffects[i]) {
              GameScreen.queueDialog(new StringBuffer(String.valueOf(fighter.game.getFighterName(fighter.game.skillTargets[i], true))).append(StatusEffect.getStatusText(fighter.targetEffects[i])).toString(), null);
              fighter.game.skillTargets[i].statModifier = fighter.targetEffects[i];
              Fighter.refreshStats(fighter.game.skillTargets[i]);
            }
          break;

          case StatusEffect.TYPE_HYPNOTIZE:
          case StatusEffect.TYPE_POISON:
          case StatusEffect.TYPE_FREEZE:
          case StatusEffect.TYPE_BURN:
          case StatusEffect.TYPE_CURE:
            // Conditions also need to pass the target's item resists through canApplyEffect, and
            // they replace any condition already held.
            if (fighter.targetEffects[i].active && canApplyEffect(fighter, fighter.game.skillTargets[i], fighter.targetEffects[i])) if (fighter.game.skillTargets[i].condition != fighter.targetEffects[i]) {
              GameScreen.queueDialog(new StringBuffer(String.valueOf(fighter.game.getFighterName(fighter.game.skillTargets[i], true))).append(StatusEffect.getStatusText(fighter.targetEffects[i])).toString(), null);
              fighter.game.skillTargets[i].condition = fighter.targetEffects[i];
              Fighter.refreshStats(fighter.game.skillTargets[i]);
            }
          break;

          case StatusEffect.TYPE_REMOVE_SLEEP:
            // Clears only a matching condition; after the first tick it is null, so the repeated
            // ticks do nothing.
            if (fighter.game.skillTargets[i].condition != null && fighter.game.skillTargets[i].condition.effectType == StatusEffect.TYPE_HYPNOTIZE) {
              fighter.game.skillTargets[i].condition = null;
              GameScreen.queueDialog(new StringBuffer("Gi\u1ea3i\u00a0tr\u1eeb").append(fighter.game.getFighterName(fighter.game.skillTargets[i], true)).append("tr\u1ea1ng\u00a0th\u00e1i\u00a0ng\u1ee7\u00a0m\u00ea\u00a0c\u1ee7a\u00a0").toString(), null);
              Fighter.refreshStats(fighter.game.skillTargets[i]);
            }
          break;

          case StatusEffect.TYPE_REMOVE_POISON:
            if (fighter.game.skillTargets[i].condition != null && fighter.game.skillTargets[i].condition.effectType == StatusEffect.TYPE_POISON) {
              fighter.game.skillTargets[i].condition = null;
              GameScreen.queueDialog(new StringBuffer("Gi\u1ea3i\u00a0tr\u1eeb").append(fighter.game.getFighterName(fighter.game.skillTargets[i], true)).append("tr\u1ea1ng\u00a0th\u00e1i\u00a0tr\u00fang\u00a0\u0111\u1ed9c\u00a0c\u1ee7a\u00a0").toString(), null);
              Fighter.refreshStats(fighter.game.skillTargets[i]);
            }
          break;

          case StatusEffect.TYPE_REMOVE_FREEZE:
            if (fighter.game.skillTargets[i].condition != null && fighter.game.skillTargets[i].condition.effectType == StatusEffect.TYPE_FREEZE) {
              fighter.game.skillTargets[i].condition = null;
              GameScreen.queueDialog(new StringBuffer("Gi\u1ea3i\u00a0tr\u1eeb").append(fighter.game.getFighterName(fighter.game.skillTargets[i], true)).append("tr\u1ea1ng\u00a0th\u00e1i\u00a0b\u0103ng\u00a0gi\u00e1\u00a0c\u1ee7a\u00a0").toString(), null);
              Fighter.refreshStats(fighter.game.skillTargets[i]);
            }
          break;

          case StatusEffect.TYPE_REMOVE_BURN:
            if (fighter.game.skillTargets[i].condition != null && fighter.game.skillTargets[i].condition.effectType == StatusEffect.TYPE_BURN) {
              fighter.game.skillTargets[i].condition = null;
              GameScreen.queueDialog(new StringBuffer("Gi\u1ea3i\u00a0tr\u1eeb").append(fighter.game.getFighterName(fighter.game.skillTargets[i], true)).append("tr\u1ea1ng\u00a0th\u00e1i\u00a0thi\u00eau\u00a0\u0111\u1ed1t\u00a0c\u1ee7a\u00a0").toString(), null);
              Fighter.refreshStats(fighter.game.skillTargets[i]);
            }
          break;

          case StatusEffect.TYPE_HEAL:
            // The heal is added to hp here only when the target is the caster, and it is capped at
            // maxHpCap.
            if (fighter.game.skillTargets != null && fighter.game.skillTargets[i] == fighter) {
              fighter.hp += fighter.targetEffects[i].amount;
              if (fighter.hp > fighter.maxHpCap) fighter.hp = fighter.maxHpCap;
              // Zeroing the amount stops the repeated phase-0 ticks from adding the heal again and
              // from showing further popups.
              fighter.targetEffects[i].amount = 0;
            }
          break;
        }
      }

      // actionTimer starts at 10 in startSkill, so phase 0 lasts 10 ticks before the skill cast is
      // cleared and the fighter is reset.
      fighter.actionTimer--;
      if (fighter.actionTimer <= 0) fighter.actionTimer = 0;
      if (fighter.actionTimer == 0) {
        // finished marks the fighter as having acted this round, which drawIdle shows.
        fighter.finished = true;
        Fighter.resetStage(fighter);
        fighter.skillCast.clearWave();
        fighter.skillCast = null;
      }
    }
  }

  static void updateFlee(Fighter fighter) {
    // The slide grows 15 per tick until it reaches the frame width plus 30. For example, a 40-wide
    // frame needs 70, reached on the fifth tick at 75.
    if (fighter.side == -1) {
      int playerIndex = fighter.game.indexOfActor(fighter, true);
      fighter.game.playerSlideX[playerIndex] += 15;
      Animation fighterImg = Fighter.getFighterImage(fighter.charType, fighter.game);
      if (fighter.game.playerSlideX[playerIndex] >= Animation.frameSize(fighterImg, fighter.game.playerFormation[playerIndex].animIndex, fighter.game.playerFormation[playerIndex].animFrame)[0] + 30) fighter.state = STAGE_WITHDRAWN;
    } else {
      int enemyIndex = fighter.game.indexOfActor(fighter, false);
      fighter.game.enemySlideX[enemyIndex] += 15;
      Animation fighterImg = Fighter.getFighterImage(fighter.game.enemyFormation[enemyIndex].charType, fighter.game);
      if (fighter.game.enemySlideX[enemyIndex] >= Animation.frameSize(fighterImg, fighter.game.enemyFormation[enemyIndex].animIndex, fighter.game.enemyFormation[enemyIndex].animFrame)[0] + 30) fighter.state = STAGE_WITHDRAWN;
    }
  }

  static void updateSlideIn(Fighter fighter) {
    // The slide shrinks by 10 per tick and ends on the first value below 0. For example, 35 goes
    // 25, 15, 5, -5, so it takes four ticks.
    int slideStep = 10;
    if (fighter.side == -1) {
      int playerIndex = fighter.game.indexOfActor(fighter, true);
      fighter.game.playerSlideX[playerIndex] -= slideStep;
      if (fighter.game.playerSlideX[playerIndex] < 0) {
        fighter.game.playerSlideX[playerIndex] = 0;
        // An arriving fighter has not yet acted, so the acted marker is cleared.
        fighter.finished = false;
        Fighter.resetStage(fighter);
      }
    } else {
      int enemyIndex = fighter.game.indexOfActor(fighter, false);
      fighter.game.enemySlideX[enemyIndex] -= slideStep;
      if (fighter.game.enemySlideX[enemyIndex] < 0) {
        fighter.game.enemySlideX[enemyIndex] = 0;
        fighter.finished = false;
        Fighter.resetStage(fighter);
      }
    }
  }

  /**
   * Dispatches on state: 4 slide in, 2/5/9 stun-timed, 1 attack, 3 death slide, 6 skill cast, 7
   * withdraw. popupTimer counts down afterwards so the damage popup fades out in any state.
   */
  public static void tick(Fighter fighter) {
    switch (fighter.state) {
      default:
      break;

      case STAGE_SLIDE_IN:
        updateSlideIn(fighter);
      break;

      case STAGE_PAUSE:
      case STAGE_STRUCK:
      case STAGE_SKILL_HIT:
        updateStun(fighter);
      break;

      case STAGE_MELEE:
        updateAttack(fighter);
      break;

      case STAGE_DYING:
        Fighter.updateSlide(fighter);
      break;

      case STAGE_SKILL_CAST:
        updateSkillCast(fighter);
      break;

      case STAGE_ESCAPE:
        updateFlee(fighter);
      break;
    }
    // Counts down until -1, at which point draw stops showing the popup.
    if (fighter.popupTimer >= 0) fighter.popupTimer--;
  }

  static void updateSlide(Fighter fighter) {
    // Each step adds 2 and sets the wait to (8 - slideOffset) * 2, giving waits of 12, 8, 4 and 0
    // before the fighter resets to idle.
    if (fighter.waitCounter <= 0) {
      fighter.slideOffset += 2;
      if (fighter.slideOffset > 8) {
        fighter.slideOffset = 8;
        Fighter.resetStage(fighter);
      }
      // After the final step slideOffset is 8, so the wait is 0.
      fighter.waitCounter = (8 - fighter.slideOffset) * 2;
    } else {
      fighter.waitCounter--;
    }
  }

  // Attack sequence phases: 0 wind-up, 1-2 move to target, 3 strike, 4-6 return.
  static void updateAttack(Fighter fighter) {
    if (attackPhase == 0) {
      // Types 0, 1 and 2 play the wind-up at one frame per 4 ticks until the frame passes the
      // action's count. Other types wait two ticks, stepping stateTimer by 10.
      if (fighter.charType == 0 || fighter.charType == 1 || fighter.charType == 2) {
        stateTimer++;
        if (stateTimer % 4 == 0) fighter.animFrame++;
        if (fighter.animFrame > Animation.frameCount(Fighter.getFighterImage(fighter.charType, GameScreen.instance), fighter.animIndex)) {
          stateTimer = 0;
          attackPhase = 1;
          fighter.animFrame = 0;
          // The strike uses action 2, 3 or 4, picked at random.
          fighter.animIndex = Gfx.randomInt(GameScreen.random, 3) + 2;
        }
      } else {
        stateTimer += 10;
        if (stateTimer >= 20) {
          stateTimer = 0;
          attackPhase = 1;
        }
      }
    } else if (attackPhase == 1) {
      stateTimer++;
      // Phase 1 ends on the seventh tick and phase 2 on the eleventh, because each test is
      // greater-than.
      if (stateTimer > 6) {
        stateTimer = 0;
        attackPhase = 2;
      }
    } else if (attackPhase == 2) {
      stateTimer++;
      if (stateTimer > 10) {
        stateTimer = 0;
        attackPhase = 3;
      }
    } else if (attackPhase == 3) {
      // Types 0, 1 and 2 advance every third animation tick, while other types advance every tick.
      if (Animation.frameCount(Fighter.getFighterImage(fighter.charType, fighter.game), fighter.animIndex) < 1) {
        if (GameScreen.animTick % 5 == 0) fighter.animFrame++;
      } else if (fighter.charType == 0 || fighter.charType == 1 || fighter.charType == 2) {
        if (GameScreen.animTick % 3 == 0) fighter.animFrame++;
      } else {
        fighter.animFrame++;
      }
      // At the end of the strike animation the hit is delivered once, and phase 4 begins.
      if (fighter.animFrame >= Animation.frameCount(Fighter.getFighterImage(fighter.charType, fighter.game), fighter.animIndex)) {
        StatusEffect newSkill = null;
        if (fighter.equipped != null) {
          StatusEffect status = Action.findStatus(fighter.equipped, fighter.equipped.id, fighter.game);
          // The else belongs to the inner if, so an item status with a success rate of 0 or less
          // is always attached and a positive rate is rolled against.
          if (status != null) if (status.successRate > 0) {
            if (Gfx.randomInt(GameScreen.random, 100) <= status.successRate) newSkill = status;
          } else {
            newSkill = status;
          }
        }
        // The effect lands on the opposing side: the attacker that is playerActor hits enemyActor,
        // and any other attacker hits playerActor.
        if (fighter == fighter.game.playerActor) Fighter.applyStatusEffect(fighter.game.enemyActor, fighter.attackValue, newSkill, fighter.critical); else Fighter.applyStatusEffect(fighter.game.playerActor, fighter.attackValue, newSkill, fighter.critical);
        // The return takes phases 4, 5 and 6, which last 9, 7 and 11 ticks.
        attackPhase = 4;
      }
    } else if (attackPhase == 4) {
      stateTimer++;
      if (stateTimer > 8) {
        stateTimer = 0;
        attackPhase = 5;
      }
    } else if (attackPhase == 5) {
      stateTimer++;
      if (stateTimer > 6) {
        stateTimer = 0;
        attackPhase = 6;
      }
    } else if (attackPhase == 6) {
      stateTimer++;
      if (stateTimer > 10) {
        stateTimer = 0;
        fighter.finished = true;
        Fighter.resetStage(fighter);
      }
    }
  }

  static boolean takeDamage(Fighter fighter, int value) {
    boolean died = false;
    // A positive value heals and is capped at maxHpCap. Any result of 0 or below sets hp to 0,
    // clears alive and returns true; for example, 10 hp with -15 ends at 0.
    fighter.hp += value;
    if (fighter.hp > fighter.maxHpCap) fighter.hp = fighter.maxHpCap;
    if (fighter.hp <= 0) {
      fighter.hp = 0;
      fighter.alive = false;
      died = true;
    }
    return died;
  }

  static void updateStun(Fighter fighter) {
    fighter.stunTimer--;
    fighter.hitFrame++;
    // Kept at 15 or below.
    if (fighter.hitFrame >= 15) fighter.hitFrame = 15;
    if (fighter.stunTimer <= 0) {
      fighter.game.flashing = false;
      // Applies the change shown by the popup once the 20-tick stun is over, then clears it.
      boolean died = Fighter.takeDamage(fighter, fighter.popupValue);
      fighter.popupValue = 0;
      // The !alive test also sends a fighter that was already dead to death handling.
      if (died || !fighter.alive) {
        // A fighter in game.party hands its death to Events unless screenMode is 8 or input is
        // off. All others go straight to endBattle.
        if (fighter.game.party.indexOf(fighter) != -1) {
          if (GameScreen.screenMode == 8 || !fighter.game.canInput) Fighter.endBattle(fighter); else Events.handleFighterAction(fighter.game, fighter);
        } else {
          Fighter.endBattle(fighter);
        }
      } else {
        // A survivor goes back to idle.
        Fighter.resetStage(fighter);
      }
    }
  }

  static void drawCast(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    Animation.drawFrame(image, g, x, y, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
    if (fighter.castTimer > 8) {
      // castTimer 20 down to 9 gives frame indexes 0 to 5 into game.hitRects; for example, 15
      // gives (20 - 15) / 2 = 2.
      int frameIdx = (20 - fighter.castTimer) / 2;
      int dx = x;
      // The overlay is shifted 10 px right for team -1 and 10 px left otherwise, but only when
      // playerActor and enemyActor differ.
      if (fighter.game.playerActor != fighter.game.enemyActor) if (team == -1) dx += 10; else dx -= 10;
      GameScreen.drawClipped(g, fighter.game.hitImage, dx, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] - fighter.game.hitRects[frameIdx][3] / 2, fighter.game.hitRects[frameIdx][0], fighter.game.hitRects[frameIdx][1], fighter.game.hitRects[frameIdx][2], fighter.game.hitRects[frameIdx][3]);
    }
  }

  public static void draw(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    // No shadow is drawn while dying, escaping, attacking or dead; drawAttackPhase draws its own
    // shadows.
    if (fighter.state != STAGE_DYING && fighter.state != STAGE_ESCAPE && fighter.alive && fighter.state != STAGE_MELEE) g.drawImage(fighter.game.shadowImage, x - fighter.game.shadowImage.getWidth() / 2, y - fighter.game.shadowImage.getHeight() / 2, 0);
    switch (fighter.state) {
      default:
      break;

      case STAGE_IDLE:
      case STAGE_SLIDE_IN:
      case STAGE_ESCAPE:
        drawIdle(fighter, g, image, x, y, team);
      break;

      case STAGE_PAUSE:
      case STAGE_SKILL_HIT:
        drawShake(fighter, g, image, x, y, team);
      break;

      case STAGE_MELEE:
        drawAttackPhase(fighter, g, image, x, y, team);
      break;

      case STAGE_STRUCK:
        drawHit(fighter, g, image, x, y, team);
      break;

      case STAGE_DYING:
        drawFlicker(fighter, g, image, x, y, team);
      break;

      case STAGE_SKILL_CAST:
        drawCast(fighter, g, image, x, y, team);
      break;
    }
    if (fighter.popupTimer > 0) {
      // The popup rises 2px per tick as popupTimer counts down from 20. Negative values are drawn as
      // numbers, positive values get a prefix icon, and 0 shows the text.
      if (fighter.popupValue < 0) GameScreen.drawLargeNumber(g, fighter.popupValue, (x - 15), (y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2 + 15 - (20 - fighter.popupTimer) * 2)); else if (fighter.popupValue > 0) {
        Gfx.drawFrame(GameScreen.canvas, g, GameScreen.plusImage, x - 18, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2 + 15 - (20 - fighter.popupTimer) * 2, 12, 16, 11);
        GameScreen.drawLargeNumber(g, fighter.popupValue, x - 5, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2 + 15 - (20 - fighter.popupTimer) * 2);
      } else if (fighter.popupValue == 0) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        g.drawString("\u0110\u00e1nh\u00a0m\u1ea5t", (x - 15), y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2 + 15 - (20 - fighter.popupTimer) * 2, 0);
        g.setColor(color);
      }
    }
    // Modifier and condition icons are hidden while dying, escaping, attacking or dead.
    if (fighter.state != STAGE_DYING && fighter.state != STAGE_ESCAPE && fighter.state != STAGE_MELEE && fighter.alive) {
      StatusEffect passive;
      if ((passive = fighter.statModifier) != null) {
        int customX = x;
        if (fighter.state == STAGE_MELEE) customX = x + (team == -1 ? 20 : -20);
        Animation img = StatusEffect.getAnimation(passive.effectType);
        switch (passive.effectType) {
          default:
          break;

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
            // For team -1 the icon sits left of the sprite and otherwise right of it, near two
            // thirds of the frame height, bobbing 1 px every 3 animation ticks.
            if (team == -1) {
              Animation.drawFrame(img, g, customX - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[0] / 2, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 3 * 2 + GameScreen.animTick / 3 % 2, 0, GameScreen.animTick / 3 % Animation.frameCount(img, 0), Gfx.isNone(team));
              // The number drawn is the effect's rounds value, beside the icon.
              GameScreen.drawSmallNumber(g, passive.rounds, (customX - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[0] / 2 + 10), (y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 3 * 2 - 10));
            } else {
              Animation.drawFrame(img, g, customX + Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[0] / 2 - 25, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 3 * 2 + GameScreen.animTick / 3 % 2, 0, GameScreen.animTick / 3 % Animation.frameCount(img, 0), Gfx.isNone(team));
              GameScreen.drawSmallNumber(g, passive.rounds, customX + Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[0] / 2 - 15, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 3 * 2 - 10);
            }
          break;
        }
      }
      StatusEffect effect;
      if ((effect = fighter.condition) != null) {
        int customX = x;
        if (fighter.state == STAGE_MELEE) customX = x + (team == -1 ? 20 : -20);
        // Sleep is drawn at the head, burn and freeze at the feet, and poison and cure at
        // mid-height; freeze always shows frame 0.
        switch (effect.effectType) {
          default:
          break;

          case StatusEffect.TYPE_HYPNOTIZE:
            Animation img = StatusEffect.getAnimation(effect.effectType);
            Animation.drawFrame(img, g, customX, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1], 0, GameScreen.animTick / 3 % Animation.frameCount(img, 0), Gfx.isNone(team));
            GameScreen.drawSmallNumber(g, effect.rounds, (customX + 10), (y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] - 10));
          break;

          case StatusEffect.TYPE_BURN:
            Animation img1 = StatusEffect.getAnimation(effect.effectType);
            Animation.drawFrame(img1, g, customX, y, 0, GameScreen.animTick / 3 % Animation.frameCount(img1, 0), Gfx.isNone(team));
            GameScreen.drawSmallNumber(g, effect.rounds, (customX + 10), (y - 10));
          break;

          case StatusEffect.TYPE_FREEZE:
            Animation img2 = StatusEffect.getAnimation(effect.effectType);
            Animation.drawFrame(img2, g, customX, y, 0, 0, Gfx.isNone(team));
            GameScreen.drawSmallNumber(g, effect.rounds, (customX + 10), (y - 10));
          break;

          case StatusEffect.TYPE_CURE:
          case StatusEffect.TYPE_POISON:
            Animation img3 = StatusEffect.getAnimation(effect.effectType);
            Animation.drawFrame(img3, g, customX, y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2, 0, GameScreen.animTick / 3 % Animation.frameCount(img3, 0), Gfx.isNone(team));
            GameScreen.drawSmallNumber(g, effect.rounds, (customX + 10), (y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2 - 10));
          break;
        }
      }
    }
  }

  static void drawFlicker(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    // The sprite is hidden when waitCounter divides by 8 - slideOffset, so the blinks get faster
    // as the offset grows. The first test also keeps that divisor from reaching zero.
    if (fighter.slideOffset >= 8 || fighter.waitCounter % (8 - fighter.slideOffset) == 0) return;
    Animation.drawFrame(image, g, x, y, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
  }

  static void drawShake(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    int offsetX = (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Gfx.randomInt(GameScreen.random, 3);
    int offsetY = (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Gfx.randomInt(GameScreen.random, 3);
    // The pause stage draws still; the skill-hit stage jitters by a few pixels each frame.
    if (fighter.state == STAGE_PAUSE) {
      offsetX = 0;
      offsetY = 0;
    }
    Animation.drawFrame(image, g, x + offsetX, y + offsetY, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
  }

  static void drawHit(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    // The sprite jitters a few pixels each frame for the whole struck stage.
    Animation.drawFrame(image, g, x + (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Gfx.randomInt(GameScreen.random, 3), y + (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Gfx.randomInt(GameScreen.random, 3), fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
    // For team -1 the impact overlay spreads up to 10 px and the slash sits 20 px left. For the
    // other team it spreads up to 5 px and sits 20 px right.
    if (team == -1) {
      if (fighter.hitFrame < 10) {
        int overlayIdx = fighter.hitFrame % Animation.frameCount(fighter.game.hitAnimation, 0);
        int effectX = Gfx.randomInt(GameScreen.random, 10) * (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
        int effectY = Gfx.randomInt(GameScreen.random, 10) * (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
        effectX = x + effectX;
        effectY = y + effectY - (Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] - Animation.frameSize(fighter.game.hitAnimation, 0, overlayIdx)[1]);
        Animation.drawFrame(fighter.game.hitAnimation, g, effectX, effectY, 0, overlayIdx, Gfx.isNone(-1 * team));
        if (fighter.hitFrame <= Animation.frameCount(fighter.game.slashAnimation, 0)) {
          int animPhase = fighter.hitFrame;
          // When hitFrame equals the slash's frame count, the last frame is shown instead.
          if (fighter.hitFrame == Animation.frameCount(fighter.game.slashAnimation, 0)) animPhase = Animation.frameCount(fighter.game.slashAnimation, 0) - 1;
          int hitX = x - 20;
          int hitY = y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2;
          Animation.drawFrame(fighter.game.slashAnimation, g, hitX, hitY, 0, animPhase, Gfx.isNone(team));
        }
      }
    } else if (fighter.hitFrame < 10) {
      int overlayIdx = fighter.hitFrame % Animation.frameCount(fighter.game.hitAnimation, 0);
      int effectX = Gfx.randomInt(GameScreen.random, 5) * (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
      int effectY = Gfx.randomInt(GameScreen.random, 5) * (Gfx.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
      effectX = x + effectX;
      effectY = y + effectY - (Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] - Animation.frameSize(fighter.game.hitAnimation, 0, overlayIdx)[1]);
      Animation.drawFrame(fighter.game.hitAnimation, g, effectX, effectY, 0, overlayIdx, Gfx.isNone(-1 * team));
      if (fighter.hitFrame <= Animation.frameCount(fighter.game.slashAnimation, 0)) {
        int animPhase = fighter.hitFrame;
        if (fighter.hitFrame == Animation.frameCount(fighter.game.slashAnimation, 0)) animPhase = Animation.frameCount(fighter.game.slashAnimation, 0) - 1;
        int hitX = x + 20;
        int hitY = y - Animation.frameSize(image, fighter.animIndex, fighter.animFrame)[1] / 2;
        Animation.drawFrame(fighter.game.slashAnimation, g, hitX, hitY, 0, animPhase, Gfx.isNone(team));
      }
    }
  }

  static void drawAttackPhase(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    int cx = 0;
    int cy = 0;
    int targetX = 0;
    int targetY = 0;
    switch (attackPhase) {
      case 0:
        // Phase 0 shifts the sprite stateTimer px toward the foe from its home x.
        cx = x + (team == -1 ? stateTimer : -1 * stateTimer);
        cy = y;
        g.drawImage(fighter.game.shadowImage, cx - fighter.game.shadowImage.getWidth() / 2, cy - fighter.game.shadowImage.getHeight() / 2, 0);
        Animation.drawFrame(image, g, cx, cy, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
      break;

      case 1:
        cx = x + (team == -1 ? stateTimer : -1 * stateTimer);
        cy = y;
        // Phase 1 draws only the trail and blink effects at the leaving point; the sprite itself
        // is not drawn.
        if (stateTimer < 2) Animation.drawFrame(fighter.game.trailAnimation, g, cx - (team == -1 ? 5 : -5), cy, 0, stateTimer, Gfx.isNone(-1 * team));
        if (stateTimer < 3) Animation.drawFrame(fighter.game.blinkAnimation, g, cx, cy, 0, stateTimer, Gfx.isNone(-1 * team));
      break;

      case 2:
        // The target is game.enemyActor's position for the player's attacker and
        // game.playerActor's otherwise.
        if (fighter == fighter.game.playerActor) {
          cx = fighter.game.enemyActorX;
          cy = fighter.game.enemyActorY;
        } else {
          cx = fighter.game.playerActorX;
          cy = fighter.game.playerActorY;
        }
        targetX = cx - (team == -1 ? 45 : -45);
        targetY = cy;
        // For the first three ticks of phase 2 a blink appears 45 px from the target, then the
        // sprite is drawn 40 px from it.
        if (stateTimer < 3) {
          Animation.drawFrame(fighter.game.blinkAnimation, g, targetX, targetY, 0, stateTimer, Gfx.isNone(team));
        } else {
          int swordX = cx - (team == -1 ? 40 : -40);
          int swordY = cy;
          g.drawImage(fighter.game.shadowImage, swordX - fighter.game.shadowImage.getWidth() / 2, swordY - fighter.game.shadowImage.getHeight() / 2, 0);
          Animation.drawFrame(image, g, swordX, swordY, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
        }
      break;

      case 3:
      case 4:
        if (fighter == fighter.game.playerActor) {
          cx = fighter.game.enemyActorX;
          cy = fighter.game.enemyActorY;
        } else {
          cx = fighter.game.playerActorX;
          cy = fighter.game.playerActorY;
        }
        // During the strike and the pause after it, the sprite stands 55 px from the target for
        // team -1 and 40 px otherwise.
        targetX = cx - (team == -1 ? 55 : -40);
        targetY = cy;
        // On the last frame of action 0 the sprite moves 15 px closer to the target.
        if (fighter.animFrame == Animation.frameCount(image, fighter.animIndex) - 1 && fighter.animIndex == 0) targetX += (team == -1 ? 15 : -15);
        g.drawImage(fighter.game.shadowImage, targetX - fighter.game.shadowImage.getWidth() / 2, targetY - fighter.game.shadowImage.getHeight() / 2, 0);
        Animation.drawFrame(image, g, targetX, targetY, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
      break;

      case 5:
        if (fighter == fighter.game.playerActor) {
          cx = fighter.game.enemyActorX;
          cy = fighter.game.enemyActorY;
        } else {
          cx = fighter.game.playerActorX;
          cy = fighter.game.playerActorY;
        }
        targetX = cx - (team == -1 ? 55 : -40);
        targetY = cy;
        if (stateTimer < 2) Animation.drawFrame(fighter.game.trailAnimation, g, targetX - (team == -1 ? 5 : -5), targetY, 0, stateTimer, Gfx.isNone(-1 * team));
        if (stateTimer < 3) Animation.drawFrame(fighter.game.blinkAnimation, g, targetX, targetY, 0, stateTimer, Gfx.isNone(-1 * team));
        // The sprite is drawn far outside the visible area, so only the leaving effects show.
        Animation.drawFrame(image, g, -400, -500, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
      break;

      case 6:
        // Phase 6 blinks in at home for three ticks, then draws the sprite stateTimer px from
        // home.
        cx = x - (team == -1 ? stateTimer : -1 * stateTimer);
        cy = y;
        if (stateTimer < 3) {
          Animation.drawFrame(fighter.game.blinkAnimation, g, cx, cy, 0, stateTimer, Gfx.isNone(team));
        } else {
          int returnX = x - (team == -1 ? stateTimer : -1 * stateTimer);
          int returnY = y;
          g.drawImage(fighter.game.shadowImage, returnX - fighter.game.shadowImage.getWidth() / 2, returnY - fighter.game.shadowImage.getHeight() / 2, 0);
          Animation.drawFrame(image, g, returnX, returnY, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
        }
      break;
    }
  }

  static void drawIdle(Fighter fighter, Graphics g, Animation image, int x, int y, int team) {
    // Dead fighters are not drawn here; a fighter that has acted also gets actedImage 9 px above
    // its anchor.
    if (fighter.alive) if (!fighter.finished) {
      Animation.drawFrame(image, g, x, y, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
    } else {
      Animation.drawFrame(image, g, x, y, fighter.animIndex, fighter.animFrame, Gfx.isNone(-1 * team));
      g.drawImage(fighter.game.actedImage, x, y - 9, 0);
    }
  }

  /**
   * Returns the seven base stats that growToLevel reads, in the order HP, MP, attack, magic,
   * defense, speed, luck.
   */
  static int[] getMonsterStats(int characterId, GameScreen game) {
    return new MonsterImageLoader(game).copyStats(characterId);
  }

  static int getDifficulty(int characterId, GameScreen game) {
    return new MonsterImageLoader(game).getDifficultyLevel(characterId);
  }

  /**
   * The monster's race 1..4 (monster.txt @type), which BattleMenu's element advantage compares.
   */
  static int getUnitClass(int charType, GameScreen game) {
    return monsterTable[charType].type;
  }

  static int[][] getDrops(int id, GameScreen game) {
    // Pairs parsed from the monster's @item list; the result is null when that list is empty.
    return monsterTable[id].items;
  }

  static String getMonsterName(int charType, GameScreen game) {
    new MonsterImageLoader(game);
    return monsterTable[charType].name;
  }

  static void recalcStats(Fighter fighter) {
    // An hp of 0 counts as never set and is filled to maxHp, so any rebuild while hp is 0 restores
    // full HP.
    if (fighter.hp == 0) {
      fighter.hp = fighter.maxHp;
      fighter.maxHpCap = fighter.maxHp;
    } else {
      // The HP already lost is kept. For example, cap 120, hp 100 and new maxHp 100 give 100 - 20
      // = 80; a loss larger than the new maximum leaves 1.
      fighter.hp = fighter.maxHp - (fighter.maxHpCap - fighter.hp);
      if (fighter.hp <= 0) fighter.hp = 1;
    }
    fighter.maxHpCap = fighter.maxHp;
    fighter.attack = fighter.atkBase;
    fighter.mag = fighter.magBase;
    fighter.luck = fighter.luckBase;
    fighter.speed = fighter.spdBase;
    if (fighter.mp == 0) {
      fighter.mp = fighter.mpBase;
      fighter.maxMp = fighter.mpBase;
    } else {
      // MP follows the same rule as HP: 0 refills, and otherwise the MP already spent is kept,
      // with a floor of 1.
      fighter.mp = fighter.mpBase - (fighter.maxMp - fighter.mp);
      if (fighter.mp <= 0) fighter.mp = 1;
    }
    fighter.maxMp = fighter.mpBase;
    fighter.defense = fighter.defBase;
  }

  static void applyEquipment(Fighter fighter, Action action) {
    if (action == null) return;
    // The bonus row uses the same stat order as the growth rows; HP and MP bonuses raise both the
    // current value and its maximum.
    int[] bonuses = Action.getStatBonus(action, action.id, fighter.game);
    if (bonuses[0] != 0) {
      fighter.hp += bonuses[0];
      fighter.maxHpCap += bonuses[0];
    }
    if (bonuses[1] != 0) {
      fighter.mp += bonuses[1];
      fighter.maxMp += bonuses[1];
    }
    if (bonuses[2] != 0) fighter.attack += bonuses[2];
    if (bonuses[3] != 0) fighter.mag += bonuses[3];
    if (bonuses[4] != 0) fighter.defense += bonuses[4];
    if (bonuses[5] != 0) fighter.speed += bonuses[5];
    if (bonuses[6] != 0) fighter.luck += bonuses[6];
  }

  public static void refreshStats(Fighter fighter) {
    // The order matters: base values first, then equipped and slot items, then the modifier and
    // tags, which scale the totals that already include equipment.
    Fighter.recalcStats(fighter);
    if (fighter.equipped != null) Fighter.applyEquipment(fighter, fighter.equipped);
    for (int i = 0;i < fighter.equipmentSlots.length;i++) Fighter.applyEquipment(fighter, fighter.equipmentSlots[i]);
    Fighter.applyPassive(fighter);
    // Tag bonuses apply only to fighters listed in game.party.
    if (fighter.game.party.indexOf(fighter) != -1) Fighter.applyTags(fighter);
  }

  static void applyTags(Fighter fighter) {
    int tagCount = fighter.game.tagNames.size();
    for (int i = 0;i < tagCount;i++) {
      // Each tag name is parsed as an integer, so a non-numeric name throws; ids outside 0 to 6
      // are ignored, and repeated ids stack.
      switch (Integer.parseInt((String)fighter.game.tagNames.elementAt(i))) {
        default:
        break;

        case 1:
          // Each bonus is value / 10 * 3, truncated before multiplying. For example, magic 25
          // gains 2 * 3 = 6, giving 31.
          fighter.mag += fighter.mag / 10 * 3;
        break;

        case 0:
          fighter.defense += fighter.defense / 10 * 3;
        break;

        case 4:
          // hp gains the same amount as the cap, so the HP already lost stays the same.
          fighter.hp += fighter.maxHpCap / 10 * 3;
          fighter.maxHpCap += fighter.maxHpCap / 10 * 3;
        break;

        case 2:
          fighter.speed += fighter.speed / 10 * 3;
        break;

        case 5:
          fighter.luck += fighter.luck / 10 * 3;
        break;

        case 6:
          fighter.attack += fighter.attack / 10 * 3;
        break;

        case 3:
          fighter.mp += fighter.maxMp / 10 * 3;
          fighter.maxMp += fighter.maxMp / 10 * 3;
        break;
      }
    }
  }

  static void applyPassive(Fighter fighter) {
    StatusEffect passive;
    if ((passive = fighter.statModifier) != null) {
      switch (passive.effectType) {
        default:
        break;

        case StatusEffect.TYPE_POWER_UP:
          // Scaling is value / 10 * percent / 10. For example, attack 57 at 20 percent gains 5 *
          // 20 / 10 = 10, giving 67.
          fighter.attack += fighter.attack / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_DEFENSE_UP:
          fighter.defense += fighter.defense / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_DEFENSE_DOWN:
          fighter.defense -= fighter.defense / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_LUCK_UP:
          fighter.luck += fighter.luck / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_LUCK_DOWN:
          fighter.luck -= fighter.luck / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_TECHNIQUE_UP:
          fighter.mag += fighter.mag / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_POWER_DOWN:
          fighter.attack -= fighter.attack / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_SPEED_UP:
          fighter.speed += fighter.speed / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_TECHNIQUE_DOWN:
          fighter.mag -= fighter.mag / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_MAGIC_DOWN:
          // This case lowers current mp, not mag.
          fighter.mp -= fighter.mp / 10 * passive.percent / 10;
        break;

        case StatusEffect.TYPE_SPEED_DOWN:
          fighter.speed -= fighter.speed / 10 * passive.percent / 10;
        break;
      }
    }
  }

  static int getLevelCap(int characterId, GameScreen game) {
    return 50;
  }

  static int getRewardValue(int characterId, GameScreen game) {
    int difficulty = getDifficulty(characterId, game);
    int result = 300;
    // Difficulty 0 to 3 gives 400, 800, 1600 and 3200; any other value gives 300.
    switch (difficulty) {
      default:
      break;

      case 0:
        result = 400;
      break;

      case 1:
        result = 800;
      break;

      case 2:
        result = 1600;
      break;

      case 3:
        result = 3200;
      break;
    }
    return result;
  }

  static int getMonsterBaseHp(int id, GameScreen game) {
    return monsterTable[id].hp;
  }

  static void loadMonsters(GameCanvas canvas) {
    // The file must use CRLF line ends, because every line-bounded value is cut at "\r\n".
    String data = canvas.loadText("/option/monster.txt");
    int idxStart = 0;
    int idxEnd = 0;
    // The record count is the text between the "=" after @count and the end of that line.
    int idxTmp = data.indexOf("=", data.indexOf("@count", idxStart));
    idxEnd = data.indexOf("\r\n", idxTmp);
    String value = data.substring(idxTmp + 1, idxEnd);
    monsterTable = new MonsterData[Integer.parseInt(value)];
    for (int i = 0;i < monsterTable.length;i++) {
      // Each record is searched for from the end of the previous record's @item line.
      idxStart = idxEnd;
      int monsterId = 0;
      String name = "";
      int type = 0;
      int imageId = 0;
      int hp = 0;
      int stats[] = null;
      int items[][] = null;
      // The fields are found in a fixed order, each search starting after the previous field:
      // @monster, @id, @type, @name, @useWID, @monsterimgID, @baseAtt. Each value ends at the next
      // "|".
      idxTmp = data.indexOf("=", data.indexOf("@id", data.indexOf("@monster", idxStart)));
      value = data.substring(idxTmp + 1, data.indexOf("|", idxTmp));
      monsterId = Integer.parseInt(value);
      idxTmp = data.indexOf("=", data.indexOf("@type", idxTmp));
      value = data.substring(idxTmp + 1, data.indexOf("|", idxTmp));
      type = Integer.parseInt(value);
      idxTmp = data.indexOf("=", data.indexOf("@name", idxTmp));
      value = data.substring(idxTmp + 1, data.indexOf("|", idxTmp));
      name = value;
      idxTmp = data.indexOf("=", data.indexOf("@useWID", idxTmp));
      value = data.substring(idxTmp + 1, data.indexOf("|", idxTmp));
      // The @useWID value is stored as the record's hp.
      hp = Integer.parseInt(value);
      idxTmp = data.indexOf("=", data.indexOf("@monsterimgID=", idxTmp));
      value = data.substring(idxTmp + 1, data.indexOf("|", idxTmp));
      imageId = Integer.parseInt(value);
      idxTmp = data.indexOf("=", data.indexOf("@baseAtt=", idxTmp));
      int attEnd = data.indexOf("|", idxTmp);
      value = data.substring(idxTmp + 1, attEnd);
      String statsText = value;
      stats = new int[7];
      int valueStart = 0;
      int commaIndex = 0;
      // Reads exactly seven comma-separated integers; the last one runs to the end of the text
      // because no comma follows it.
      for (int j = 0;j < stats.length;j++) {
        commaIndex = statsText.indexOf(",", valueStart);
        if (commaIndex == -1) commaIndex = statsText.length();
        value = statsText.substring(valueStart, commaIndex);
        commaIndex++;
        valueStart = commaIndex;
        stats[j] = Integer.parseInt(value);
      }
      // @skill is searched for after the stats; an empty value gives an empty array and anything
      // else is parsed by Action.ints.
      idxTmp = data.indexOf("=", data.indexOf("@skill=", attEnd));
      value = data.substring(idxTmp + 1, data.indexOf("|", idxTmp));
      int skills[] = value.length() == 0 ? new int[0] : Action.ints(value);
      idxTmp = data.indexOf("@item=", attEnd);
      // The end of the @item line becomes the start of the next record's search.
      idxEnd = data.indexOf("\r\n", idxTmp);
      String itemList = data.substring(data.indexOf("=", idxTmp) + 1, idxEnd);
      // Items are "a&b" pairs separated by commas. For example, "3&50,7&10" gives {3, 50} and {7,
      // 10}; an empty list leaves items null.
      if (itemList != null && !itemList.equals("")) {
        Vector itemPairs = new Vector();
        int cstart = 0;
        int cend = 0;
        cend = itemList.indexOf(",", cstart);
        while (cend != -1) {
          String pairText = itemList.substring(cstart, cend);
          int subId = 0;
          int itemPair[] = new int[2];
          int ampIndex = 0;
          ampIndex = pairText.indexOf("&", subId);
          itemPair[0] = Integer.parseInt(pairText.substring(subId, ampIndex));
          itemPair[1] = Integer.parseInt(pairText.substring(ampIndex + 1, pairText.length()));
          itemPairs.addElement(itemPair);
          cstart = cend + 1;
          cend = itemList.indexOf(",", cstart);
        }
        // The loop exits only when no comma is left, so this always runs and reads the pair after
        // the last comma.
        if (cend == -1) {
          String pairText = itemList.substring(cstart, itemList.length());
          int subId = 0;
          int itemPair[] = new int[2];
          int ampIndex = 0;
          ampIndex = pairText.indexOf("&", subId);
          itemPair[0] = Integer.parseInt(pairText.substring(subId, ampIndex));
          itemPair[1] = Integer.parseInt(pairText.substring(ampIndex + 1, pairText.length()));
          itemPairs.addElement(itemPair);
        }
        int len = itemPairs.size();
        if (len > 0) {
          items = new int[len][2];
          for (int j = 0;j < len;j++) {
            items[j] = (int[])itemPairs.elementAt(j);
          }
        }
      }
      // The record is stored at position i, not at its @id value, so charType indexes the file's
      // order.
      monsterTable[i] = new MonsterData();
      monsterTable[i].name = name;
      monsterTable[i].type = type;
      monsterTable[i].id = monsterId;
      monsterTable[i].imageId = imageId;
      monsterTable[i].hp = hp;
      monsterTable[i].stats = stats;
      monsterTable[i].items = items;
      monsterTable[i].skills = skills;
    }
  }

  static void releaseMonsterImages() {
    // Every cached animation is released and its reference set to null.
    for (int i = 0;i < MonsterImageLoader.monsterImages.length;i++) if (MonsterImageLoader.monsterImages[i] != null && MonsterImageLoader.monsterImages[i].animation != null) {
      Animation.release(MonsterImageLoader.monsterImages[i].animation);
      MonsterImageLoader.monsterImages[i].animation = null;
    }

  }

  static void releaseMonsterImage(int charType) {
    // This assumes findImageEntry returns an entry for the image id, because the result is used
    // without a null check.
    ResourceEntry monster = MonsterImageLoader.findImageEntry(monsterTable[charType].imageId);
    // The release happens only when an animation is loaded; otherwise the entry is left as it is.
    if (monster.animation != null) {
      Animation.release(monster.animation);
      monster.animation = null;
    }
  }
}
