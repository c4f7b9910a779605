/*
 * Writes the game session to a MIDP RecordStore as one record and reads it back, and keeps score
 * counters and a few Events values in small stores of their own. save() has writeGameState,
 * writeQuests, writeGroups and writeFighterList append byte-array chunks to records. It then joins
 * them into one record, each chunk led by its int length. load() wraps that record in the shared
 * dataInput stream. readGameState, readQuests, readGroupList and readFighterList then take chunks
 * off it in the same order, and readGameState must run first because it sets inventoryCount. Each
 * step has an empty catch, so a failure ends that step quietly and leaves the game partly written
 * or restored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

//save, read
public class SaveManager {
    /**
     * Wraps the whole save record during load(). dataInput reads from it.
     */
    ByteArrayInputStream recordInput = null;
    /**
     * Shared read cursor over the save record, set by load(). Each read method takes its chunks
     * from it in turn, so calling them in another order misreads every later chunk.
     */
    DataInputStream dataInput = null;
    /**
     * Number of group lists to read back. readGameState() sets it from the count that
     * writeGameState() takes from inventories.length.
     */
    int inventoryCount = 0;

    /**
     * Decodes the first chunk, the game-state block, field by field in the order writeGameState()
     * wrote them. The chunk is copied out whole before decoding. A failure partway through
     * therefore leaves dataInput at the next chunk's length prefix, and the quest and group lists
     * can still be read.
     */
    void readGameState() {
        try {
            // save() put each chunk's byte length in front of it as an int. That length sizes the
            // buffer the chunk is copied into.
            byte[]chunkBytes  = new byte[dataInput.readInt()];
            // These progress calls come between reads and do not touch either stream.
            game.addProgress(3,false);
            dataInput.read(chunkBytes);
            game.addProgress(1,false);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(chunkBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            game.addProgress(3,false);
            // stats is rebuilt with four slots. writeGameState writes stats.length ints with no
            // count, so that length must also have been 4 at save time, or every later field
            // shifts.
            game.stats  = new int[4];
            int i;
            for(i= 0;i< game.stats.length;i++) {
                game.stats[i] = dataIn.readInt();
            }
            // The size comes from WorldMap.points, since no count is stored. It must equal
            // openedPoints.length when the game was saved.
            game.openedPoints  = new boolean[WorldMap.points.length];
            for(i= 0;i< game.openedPoints.length;i++) {
                game.openedPoints[i] = dataIn.readBoolean();
            }
            game.difficulty = dataIn.readInt();
            game.bonusFlag = dataIn.readBoolean();
            game.difficulty2 = dataIn.readInt();
            game.cellHeight = dataIn.readInt();
            game.multiplier = dataIn.readInt();
            // money is a long, eight bytes, matching writeLong on the save side.
            game.money = dataIn.readLong();
            game.experience = dataIn.readInt();
            game.musicEnabled = dataIn.readBoolean();
            game.drawAfter = dataIn.readBoolean();
            game.canRetry = dataIn.readBoolean();
            game.extraFlag = dataIn.readBoolean();
            // tabsUnlocked is not reallocated, so its current length decides how many booleans are
            // read. That length has to match the one at save time.
            for(i= 0;i< game.tabsUnlocked.length;i++) {
                game.tabsUnlocked[i] = dataIn.readBoolean();
            }
            game.flagR = dataIn.readBoolean();
            game.areaLevel = dataIn.readInt();
            // Taken from inventories.length at save time. load() uses it to read that many group
            // lists.
            inventoryCount = dataIn.readInt();
            game.addProgress(3,false);
            game.currentPoint = dataIn.readInt();
            // Holds the value written through roundToGridX(spawnX), so this is the grid-rounded
            // position.
            game.spawnX = dataIn.readInt();
            // Holds the value written through roundToGridY(spawnY).
            game.spawnY = dataIn.readInt();
            game.addProgress(3,false);
            // facing is restored before the follower loop, because addFollower takes it as an
            // argument.
            game.playerWalker.facing = dataIn.readInt();


            // Each stored value is the id of a Walker in game.followerWalkers. Here each one is rebuilt
            // through addFollower at the restored spawnX and spawnY, so those fields must
            // be read before this loop.
            int n = dataIn.readInt();
            // Example: a stored count of 2 followed by ids 7 and 9 calls addFollower twice, once
            // for each id, both at the restored spawn point.
            for(i= 0;i< n;i++) {
                int walkerId = dataIn.readInt();
                game.addFollower(walkerId,game.spawnX, game.spawnY,game.playerWalker.facing,0);
            }

            // As with tabsUnlocked, the existing array length fixes how many ints are read.
            for(i= 0;i< game.cellCooldowns.length;i++) {
                game.cellCooldowns[i] = dataIn.readInt();
            }

            game.addProgress(3,false);
            // readUTF reads a two-byte length followed by modified UTF-8, the form writeUTF
            // produced.
            game.eventLog = dataIn.readUTF();
            int listSize = dataIn.readInt();
            // Entries are appended to whatever charEvents already holds. This list and the later
            // string lists are not cleared first.
            for(i= 0;i< listSize;i++) {
                game.charEvents.addElement(dataIn.readUTF());
            }
            listSize = dataIn.readInt();
            for(i= 0;i< listSize;i++) {
                game.tagNames.addElement(dataIn.readUTF());
            }

            // Each wall item is stored both as the raw string and through addWallItem, which gets
            // it split at the first '*'. Example: "12*Gate" adds the string as is, then calls
            // addWallItem(12, "Gate").
            listSize = dataIn.readInt();
            for(i= 0;i< listSize;i++) {
                String s = dataIn.readUTF();
                game.wallItems.addElement(s);
                int k = 0;
                // With no '*' in the string, indexOf returns -1 and substring throws. The catch
                // then ends the state read and skips every field after this one.
                k = s.indexOf("*", k);
                String noteKey =s.substring(0, k);
                String noteText  = s.substring(k+1, s.length());
                // parseInt throws on a key that is not a decimal integer, with the same effect as
                // a missing '*'.
                game.addWallItem(Integer.parseInt(noteKey),noteText);
            }

            listSize = dataIn.readInt();
            for(i= 0;i< listSize;i++) {
                game.doorItems.addElement(dataIn.readUTF());
            }
            game.addProgress(3,false);
            listSize = dataIn.readInt();
            for(i= 0;i< listSize;i++) {
                game.effects.addElement(dataIn.readUTF());
            }

            game.addProgress(3,false);

            // The local streams are only over the copied chunk. Closing them leaves the shared
            // dataInput open for the following read methods.
            byteIn.close();
            dataIn.close();
            byteIn = null;
            dataIn = null;
            chunkBytes = null;

        } catch (Exception e) {}

    }

    /**
     * Reads a count chunk, then that many Fighter chunks, in the layout written by
     * writeFighterList(). On an exception it returns the fighters read so far rather than null.
     */
    Vector readFighterList()  {
        // Created before the try, so the caller always gets a Vector back, even when the very
        // first read fails.
        Vector fighterList = new Vector();
        try {
            byte[]  chunkBytes  = new byte[dataInput.readInt()];
            dataInput.read(chunkBytes);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(chunkBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // The count chunk holds only this one int. Its streams are discarded at once and the
            // fighters follow as chunks of their own.
            int n = dataIn.readInt();//entry count
            chunkBytes = null;
            byteIn.close();
            byteIn = null;
            dataIn.close();
            dataIn = null;
            Fighter fighter ;
            for(int i = 0; i < n; i++) {
                game.addProgress(1,false);
                // Each fighter sits in its own length-prefixed chunk. A failed decode of one
                // fighter therefore does not shift the stream for the next.
                chunkBytes  = new byte[dataInput.readInt()];
                dataInput.read(chunkBytes);
                // parseFighter returns null on a bad chunk, and that null is still added, so
                // the list positions stay in step with the data.
                fighter = parseFighter(chunkBytes);
                fighterList.addElement(fighter);
                fighter = null;
                chunkBytes = null;
            }

        } catch (Exception e) { }
        return fighterList;
    }

    /**
     * Decodes one Fighter in exactly the field order of writeFighter(). It returns null if any
     * read fails.
     */
    Fighter parseFighter(byte[]chunkBytes) {
        // The byte array is wrapped in its own stream, so reads here cannot run past this
        // fighter's chunk.
        try{
        ByteArrayInputStream byteIn = new ByteArrayInputStream(chunkBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        chunkBytes = null;
            // A fresh Fighter supplies the default equipped action and the equipmentSlots array.
            // The reads below overwrite its stored fields, and equipment is set only when a marker
            // says it is present.
            Fighter fighter = new Fighter(game,5);
            // The order from here on is a one-for-one mirror of writeFighter. Reordering either
            // side without the other misreads every field that follows.
            fighter.name = dataIn.readUTF();
            fighter.hidden = dataIn.readBoolean();
            fighter.level = dataIn.readInt();
            fighter.revived = dataIn.readBoolean();
            fighter.charType = dataIn.readInt();
            fighter.hp = dataIn.readInt();
            fighter.attack = dataIn.readInt();
            fighter.defense = dataIn.readInt();
            fighter.speed = dataIn.readInt();
            fighter.mag = dataIn.readInt();
            fighter.luck = dataIn.readInt();
            fighter.maxHp = dataIn.readInt();
            fighter.mp = dataIn.readInt();
            fighter.expPoints = dataIn.readInt();
            fighter.maxHpCap = dataIn.readInt();
            fighter.luckBase = dataIn.readInt();
            fighter.atkBase = dataIn.readInt();
            fighter.magBase = dataIn.readInt();
            fighter.mpBase = dataIn.readInt();
            fighter.maxMp = dataIn.readInt();
            fighter.expToNext = dataIn.readInt();
            fighter.defBase = dataIn.readInt();
            fighter.spdBase = dataIn.readInt();
            fighter.alive = dataIn.readBoolean();
            fighter.baseHp = dataIn.readInt();
            fighter.skillCount = dataIn.readInt();
            fighter.pendingValue = dataIn.readInt();
            // Three ints follow the base stats: skillCount, pendingValue, monsterIndex. Each pairs
            // with the write at the same place in writeFighter.
            fighter.monsterIndex = dataIn.readInt();
            // A fixed 6x3 grid, matching the loops in writeFighter().
            int[][] skillGrid = new int[6][3];
            // Example: 6 rows of 3 ints is 18 ints, 72 bytes, read in row-major order.
            for(int k = 0; k < 6; k++)
              for(int l = 0; l < 3; l++)
                skillGrid[k][l] = dataIn.readInt();

            fighter.skillTable = skillGrid;
            // Exactly 2 booleans are read, so usedFlags must have length 2 when written, or
            // every later field shifts.
            boolean flag[] = new boolean[2];
            for(int i1 = 0; i1 < flag.length; i1++)
              flag[i1] = dataIn.readBoolean();

            fighter.usedFlags = flag;
            skillGrid  = null;
            flag = null;

            // -1 marks a missing action, anything else is followed by its data
            int equippedMarker = dataIn.readInt();
            // Only the -1 marker is tested. writeFighter writes 1 for present, and any other
            // value is treated as present here too. The layout after the marker is id, count,
            // entry count, then one item id per entry.
            if(equippedMarker != -1)
            {
              Action item = null;
              int actionId;
              int actionCount;
              int count;
              int index;
              int itemId;
              Action action;
              // Each child is rebuilt by game.createItem from its id alone, so no other child
              // state is carried between save and load.
              actionId = dataIn.readInt();
              actionCount = dataIn.readInt();
              count = dataIn.readInt();
              action = new Action(game,actionId,actionCount);
              for(index = 0; index < count; index++)
              {
                itemId = dataIn.readInt();
                item = game.createItem( itemId);
                action.children.addElement(item);
              }
              // equipped is assigned only when the marker was not -1. Otherwise it keeps whatever
              // the Fighter constructor gave it.
              fighter.equipped = action;
            }
            // The number of slots comes from the fresh Fighter's equipmentSlots array. It must
            // match the length at save time, since each slot contributes a marker.
            for(int slotIndex = 0; slotIndex < fighter.equipmentSlots .length; slotIndex++)
              if(dataIn.readInt() != -1)
              {
                Action item = null;
                int actionId;
                int actionCount;
                int count;
                Action action;
                actionId = dataIn.readInt();
                actionCount = dataIn.readInt();
                count = dataIn.readInt();
                // Only the action id and count are stored for these actions. Any endFrame is
                // not restored here, unlike parseGroup.
                action = new Action(game,actionId,actionCount);
                for(int index = 0; index < count; index++)
                {
                  int itemId = dataIn.readInt();
                  item = game.createItem( itemId);
                  action.children.addElement(item);
                }

                // A slot whose marker is -1 keeps the value from the new Fighter.
                fighter.equipmentSlots[slotIndex] = action;
              }

            byteIn.close();
            byteIn = null;
            dataIn.close();
            dataIn = null;
                return fighter;
        } catch (Exception e) {}
                // Reached only through the catch. readFighterList still adds this null to its
                // list.
                return null;
    }

    /**
     * The game whose fields load() fills and save() reads. It stays null when the canvas-only
     * constructor is used.
     */
    GameScreen game;
    /**
     * Holds the four score counters that countFighter, loadScore and saveScore share.
     */
    GameCanvas canvas;

    /**
     * Restores the game from record 1 of the "<slot>Game" store. The read order mirrors save():
     * state, main quests, side quests, inventoryCount group lists, the party,
     * addedEntries. Any exception stops the load silently with game partly restored.
     */
    void load() {
        // Declared outside the try so the catch can close it. If opening itself threw, the close
        // call on null throws too, and the inner catch absorbs that.
        RecordStore recordStore = null;
        try {
            // Opening with create=true means a missing slot yields an empty store. getRecord(1)
            // then throws, and the catch ends the load and closes the store.
            recordStore = RecordStore.openRecordStore(String.valueOf(GameCanvas.saveSlot).concat("Game"), true);
            int j = recordStore.getNumRecords();//how many boxes of data
            game.addProgress(3,false);
            // save() deletes the store and adds a single record to a new one, and a new RMS store
            // numbers its first record 1. That is why only record 1 is read.
            byte[] recordBytes = recordStore.getRecord(1);//start from 1
            recordInput = new ByteArrayInputStream(recordBytes);
            dataInput = new DataInputStream(recordInput);
            recordBytes = null;
            game.addProgress(3,false);
            // Must come first. It consumes the state chunk and sets inventoryCount, which the
            // group-list loop below depends on.
            readGameState();
            game.addProgress(3,false);
            // Main quests come before side quests, matching writeQuests(true) then
            // writeQuests(false) in save().
            readQuests(true);
            game.addProgress(3,false);
            readQuests(false);
            for(int k = 0; k < inventoryCount; k++) {
                game.addProgress(3,false);
                // inventories must already have at least inventoryCount entries, or the assignment
                // throws and the rest of the load is skipped.
                game.inventories[k] = readGroupList();
            }
            game.addProgress(3,false);
            // party and addedEntries are replaced outright with new Vectors, unlike the string
            // lists in readGameState, which are appended to.
            game.party = readFighterList();
            game.addedEntries = readFighterList();
            // The final progress call is the only one that passes true, and it comes after every
            // chunk has been read.
            game.addProgress(3,true);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {}
        }
    }



    /**
     * Decodes one group Action written by writeGroup(): id, count, end frame, entry count,
     * then the entry item ids. It returns null on any failure.
     */
    Action parseGroup(byte data[]) {
        // Set to the finished Action only after every read succeeds. The catch returns null
        // directly.
        Action effectAction = null;
        effectAction = null ;
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            data = null;
            int index ;
            int itemId ;
            int actionId;
            int actionCount ;
            int entryCount ;
            // Four ints head the chunk in writeGroup's order: id, count, endFrame, entry count.
            actionId = dataIn.readInt();
            actionCount = dataIn.readInt();
            int endFrame = dataIn.readInt();
            entryCount = dataIn.readInt();
            // The second int is passed to the constructor and also stored as count below. The
            // third int becomes endFrame.
            Action tempAction = new Action(game,actionId,actionCount);
            // children is given a new Vector, so anything the constructor put there is dropped and
            // only the stored entries remain.
            tempAction.children = new Vector();

            for(index = 0; index < entryCount; index++)
            {
              itemId = dataIn.readInt();
              // Each entry is rebuilt from its item id through game.createItem.
              effectAction = game.createItem(itemId);
              tempAction.children.addElement(effectAction);
            }
            tempAction.count = actionCount;
            tempAction.endFrame = endFrame;
            byteIn.close();
            byteIn = null;
            dataIn.close();
            dataIn = null;
            effectAction = tempAction;
        } catch (Exception e) {
            return null;
        }

        return effectAction;
    }

    /**
     * Reads one inventory list as writeGroups wrote it: a count chunk, then that many group
     * chunks, each decoded by parseGroup. A null result from parseGroup is still added, keeping
     * positions in step. Example: a list saved as null was written with count 0 and comes back as
     * an empty Vector. On an exception it returns the groups read so far.
     */
    Vector readGroupList() {
        Vector vector = new Vector();
        try {
            byte[] data = new byte[dataInput.readInt()];
            dataInput.read(data);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // The count is the only int in this first chunk.
            int groupCount = dataIn.readInt();
            data = null;
            byteIn.close();
            byteIn = null;
            dataIn.close();
            dataIn = null;
            Action effectAction;
            for(int j = 0; j < groupCount; j++) {
                game.addProgress(1,false);
            	// Each group has its own length-prefixed chunk, read whole from dataInput before
            	// parseGroup sees it.
            	data = new byte[dataInput.readInt()];
            	dataInput.read(data);
                effectAction = parseGroup(data);
                data = null;
                vector.addElement(effectAction);
                effectAction = null;
            }
        } catch (Exception e) {}

        return vector;
    }

    /**
     * Reads a count chunk, then that many task chunks. They go to mainQuests when isMain is true,
     * otherwise to sideQuests. The order must match writeQuests(true) followed by
     * writeQuests(false).
     */
    void readQuests(boolean isMain) {
        // The count chunk is read first, then each task chunk, all from the shared dataInput.
        try {
            byte[] chunkBytes  = new byte[dataInput.readInt()];
        	dataInput.read(chunkBytes);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(chunkBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            int n = dataIn.readInt();//entry count
            chunkBytes = null;
            byteIn.close();
            byteIn = null;
            dataIn.close();
            dataIn = null;
            TaskManager taskEntry;
            for(int j = 0; j < n; j++) {
                game.addProgress(1,false);
                chunkBytes  = new byte[dataInput.readInt()];
                dataInput.read(chunkBytes);
                // parseQuest may return null. The null is still added, so later tasks keep their
                // positions.
                taskEntry = parseQuest(chunkBytes);
                chunkBytes = null;
                if(isMain)
                    game.mainQuests.addElement(taskEntry);
                else
                   game.sideQuests.addElement(taskEntry);
                taskEntry = null;
            }

        } catch (Exception e) {}

    }


    /**
     * Decodes one task chunk written by writeQuest: an int task id, then the completed and
     * rewarded booleans. The TaskManager is built from the id alone, and the two flags then
     * overwrite whatever the constructor set. It returns null if any read fails.
     */
    TaskManager parseQuest(byte[]chunkBytes) {
        try{
        ByteArrayInputStream byteIn = new ByteArrayInputStream(chunkBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        chunkBytes = null;
        int taskId = dataIn.readInt();
        boolean isCompleted = dataIn.readBoolean();
        boolean isRewarded = dataIn.readBoolean();
        TaskManager taskEntry =   new TaskManager(game,taskId);
        taskEntry.completed = isCompleted;
        taskEntry.rewarded = isRewarded;
            byteIn.close();
            byteIn = null;
            dataIn.close();
            dataIn = null;
            return taskEntry;
        } catch (Exception e) {}
                return null;
    }

    /**
     * Full instance used for both save() and load(). The game and canvas it stores are shared by
     * every method below.
     */
    public SaveManager(GameScreen gameScreen,GameCanvas gameCanvas) {
        game = gameScreen;
        canvas = gameCanvas;
    }

    /**
     * Leaves game null. Only the score and flag stores, which use canvas or Events, work with
     * this instance. save() returns at once only when game is non-null; otherwise it dereferences
     * game.
     */
    public SaveManager(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    /**
     * Chunk buffer for save(). Each write method appends its byte array here in call order, and
     * save() joins them in that same order. save() creates it, so the write methods work only
     * after save() has set it.
     */
    Vector records = null;
    /**
     * Writes one group chunk: id, count, end frame, entry count, then each entry's id.
     */
    void writeGroup(Action effectAction) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(effectAction.id);
            dataOut.writeInt(effectAction.count);
            dataOut.writeInt(effectAction.endFrame);
            // Only each child's id is stored. parseGroup rebuilds the children through createItem.
            int n = effectAction.children.size();
            dataOut.writeInt(n);
            for(int i = 0; i < n; i++) {
                Action tempAction = (Action)effectAction.children.elementAt(i);
                dataOut.writeInt(tempAction.id);
            }
            dataOut.flush();
            byte[] data = byteOut.toByteArray();
            byteOut.close();
            byteOut = null;
            dataOut.close();
            dataOut = null;
            // Appended as one chunk. save() later puts this chunk's length in front of it.
            records.addElement(data);
            data = null;
        } catch (Exception e) {}
    }

    /**
     * Writes a count chunk, then one chunk per Fighter through writeFighter, in the layout
     * readFighterList expects. A null list writes a count of 0, so the reader gets an empty
     * Vector. Example: a party of three adds four chunks to records: the count, then three
     * fighters.
     */
    void writeFighterList(Vector vector) {

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // The null case still emits a count chunk. Without it, the reader would take the next
            // list's chunk as this list's count.
            if(vector == null) {

                dataOut.writeInt(0);
                byte[] data = byteOut.toByteArray();
                records.addElement(data);
                data = null;
                byteOut.close();
                byteOut = null;
                dataOut.close();
                dataOut = null;
                return;
            }
            int n = vector.size();
            dataOut.writeInt(n);
            byte[] data = byteOut.toByteArray();
            records.addElement(data);
            data = null;
            byteOut.close();
            byteOut = null;
            dataOut.close();
            dataOut = null;
            Fighter fighter;
            for(int i = 0; i < n; i++) {
                // Progress is reported only when save() was called with progress enabled.
                if(reportProgress)game.addProgress(1,false);
                fighter = (Fighter)(vector.elementAt(i));
                writeFighter(fighter);
                fighter = null;
            }
 fighter = null;


        } catch (Exception e) {}
    }

    /**
     * Tallies the fighter into one of four score counters by its difficulty. Other values are
     * ignored. It runs as a side effect of writeFighter, so the counters reflect only fighters
     * saved in the current save().
     */
    void countFighter(  Fighter fighter){
        // The tally depends on getDifficulty for the fighter's charType. Example: a result of 2
        // increments scoreC, and 5 changes nothing.
        switch(Fighter.getDifficulty(fighter.charType,game)){
                case 0:
                    canvas.scoreA ++;
                    break;
                case 1:
                    canvas.scoreB ++;
                    break;
                case 2:
                    canvas.scoreC ++;
                    break;
                case 3:
                    canvas.scoreD ++;
                    break;
                default:
                    break;
            }
    }
    /**
     * Writes one Fighter chunk. Any change to the field order here must be repeated in
     * parseFighter().
     */
    void writeFighter( Fighter fighter) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            int index;
            int row;
            int col;
            int count;

    // writeUTF needs a non-null name. A null throws here, and the catch drops this fighter's
    // chunk.
    dataOut.writeUTF(fighter.name);
            dataOut.writeBoolean(fighter.hidden);
            dataOut.writeInt(fighter.level);
            // The tally happens as soon as the name, hidden flag and level are written. A fighter
            // that throws after this point is still counted.
            countFighter(fighter);
            dataOut.writeBoolean(fighter.revived);
            dataOut.writeInt(fighter.charType);
            dataOut.writeInt(fighter.hp);
            dataOut.writeInt(fighter.attack);
            dataOut.writeInt(fighter.defense);
            dataOut.writeInt(fighter.speed);
            dataOut.writeInt(fighter.mag);
            dataOut.writeInt(fighter.luck);
            dataOut.writeInt(fighter.maxHp);
            dataOut.writeInt(fighter.mp);
            dataOut.writeInt(fighter.expPoints);
            dataOut.writeInt(fighter.maxHpCap);
            dataOut.writeInt(fighter.luckBase);
            dataOut.writeInt(fighter.atkBase);
            dataOut.writeInt(fighter.magBase);
            dataOut.writeInt(fighter.mpBase);
            dataOut.writeInt(fighter.maxMp);
            dataOut.writeInt(fighter.expToNext);
            dataOut.writeInt(fighter.defBase);
            dataOut.writeInt(fighter.spdBase);
            // alive is written between spdBase and baseHp. parseFighter reads it at the same
            // place.
            dataOut.writeBoolean(fighter.alive);
            dataOut.writeInt(fighter.baseHp);
            dataOut.writeInt( fighter.skillCount);


            dataOut.writeInt( fighter.pendingValue);
            dataOut.writeInt( fighter.monsterIndex);

            // Assumes skillTable is at least 6x3; a smaller array throws and drops this
            // fighter's chunk.
            for(row = 0; row < 6; row++)
              for(col = 0; col < 3; col++)
                dataOut.writeInt(fighter.skillTable [row][col]);

            // The loop writes usedFlags.length booleans, while parseFighter always reads two.
            for(int k2 = 0; k2 < fighter.usedFlags .length; k2++)
                dataOut.writeBoolean(fighter.usedFlags [k2]);

            // 1 marks a present action, -1 a missing one
            if(fighter.equipped  != null)
            {

                // Only the id and count are written, matching what parseFighter reads after
                // the marker.
                dataOut.writeInt(1);
                // Only the id and count of the action are written, not its endFrame. The children
                // follow as a count and ids.
                dataOut.writeInt(fighter.equipped .id );
                dataOut.writeInt(fighter.equipped .count);
                count = fighter.equipped .children.size();
                dataOut.writeInt(count);
                for(index = 0; index < count; index++)
                {
                  // Children are cast to Action, so equipped.children may hold only Action entries
                  // for this write to succeed.
                  Action entry = (Action)fighter.equipped.children.elementAt(index);
                  dataOut.writeInt(entry.id);
                }

            } else
              {

                // -1 marks a missing action. parseFighter then skips the action's fields and reads
                // the next marker.
                dataOut.writeInt(-1);
            }
            // One marker is written per slot, so the slot count at load comes from the new
            // Fighter's array and must match this length.
            for(int slotIndex = 0; slotIndex < fighter.equipmentSlots .length; slotIndex++)
              if(fighter.equipmentSlots[slotIndex] != null)
              {

                // Same marker, id, count and child ids layout as equipped. parseFighter reads both
                // with matching loops.
                dataOut.writeInt(1);
                dataOut.writeInt(fighter.equipmentSlots[slotIndex].id);
                dataOut.writeInt(fighter.equipmentSlots[slotIndex].count);
                int entryCount = fighter.equipmentSlots[slotIndex].children.size();
                dataOut.writeInt(entryCount);
                for(int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                {
                  Action entry = (Action)fighter.equipmentSlots[slotIndex].children.elementAt(entryIndex);
                dataOut.writeInt(entry.id);
                }

              } else
                dataOut.writeInt(-1);
            dataOut.flush();
            // The flush before toByteArray makes sure every written value is in the buffer.
            byte[] data = byteOut.toByteArray();
            byteOut.close();
            byteOut = null;

            dataOut.close();
            dataOut = null;
            records.addElement(data);
            data = null;
        } catch (Exception e) {}
    }

    /**
     * Writes one inventory list: a count chunk, then one writeGroup chunk per Action, which
     * readGroupList reads back. A null list writes a count of 0 and no group chunks.
     */
    void writeGroups(Vector vector) {

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            if(vector == null) {

                // The count chunk is written even for null, so load() still finds one count chunk
                // for this list.
                dataOut.writeInt(0);
                byte[] data = byteOut.toByteArray();
                records.addElement(data);
                data = null;
                byteOut.close();
                byteOut = null;
                dataOut.close();
                dataOut = null;
                return;
            }
            int n = vector.size();
            dataOut.writeInt(n);
            byte[] data = byteOut.toByteArray();
            records.addElement(data);
            data = null;
            byteOut.close();
            byteOut = null;
            dataOut.close();
            dataOut = null;

            for(int i = 0; i < n; i++) {
               if(reportProgress) game.addProgress(1,false);
                // Every element must be an Action, since it is cast before writeGroup runs.
                writeGroup( (Action)vector.elementAt(i) );
            }


        } catch (Exception e) {}
    }

    /**
     * Copied from save()'s argument. When false, every write method skips its addProgress calls,
     * so a save can run without a progress display.
     */
    boolean reportProgress = false;
    /**
     * Saves only when there are no enemies and no enemyActor is set. It deletes and recreates the
     * "<slot>Game" store, builds all chunks into records in the order load() expects, joins them
     * as [int length][bytes] into one record, and then saves the score counters collected by
     * countFighter.
     */
    void save(boolean withProgress) {
        if (game != null && ((game.enemies != null && game.enemies.size() > 0) ||  game.enemyActor != null)) {
            return;
        }
        try {
            // Reset here because writeFighter counts fighters as it writes them.
            canvas.scoreA = 0;
            canvas.scoreB = 0;
            canvas.scoreC = 0;
            canvas.scoreD = 0;
            int k;

            // Set before any write method runs, since each one checks it before reporting
            // progress.
            reportProgress = withProgress;
            // The store is deleted before the new data exists. If anything later throws, the catch
            // leaves the slot with no game record. A slot with no store yet has nothing to delete.
            try {
                // Builds the same name as the openRecordStore call below. Example: slot 2 gives
                // "2Game".
                RecordStore.deleteRecordStore("" + GameCanvas.saveSlot + "Game");
            } catch (RecordStoreNotFoundException e) {}
            RecordStore  recordStore = RecordStore.openRecordStore(String.valueOf(GameCanvas.saveSlot).concat("Game"), true);
            byte[] data = null;
            // A new buffer for this save. Its chunks are joined below in the order they were
            // added.
            records = new Vector();
            if(reportProgress)game.addProgress(3,false);
            // Order matters: the state chunk, then main and side quests, the inventory lists, the
            // party, then addedEntries. load() reads them back in exactly this sequence.
            writeGameState();
            writeQuests(true);
            writeQuests(false);
            // The number of lists written here is the count stored in the game state and used by
            // load() as inventoryCount.
            for(k = 0; k < game.inventories .length; k++) {
               if(reportProgress) game.addProgress(3,false);
                writeGroups(game.inventories[k]);
            }
           if(reportProgress) game.addProgress(5,false);
            writeFighterList(game.party);
           if(reportProgress) game.addProgress(5,false);
            writeFighterList(game.addedEntries);
            if(reportProgress)game.addProgress(5,false);
            int recordCount = records.size();//how many boxes of data
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
           if(reportProgress) game.addProgress(5,false);
            // Each chunk is written as an int length followed by its bytes. Example: chunks of 120
            // and 4 bytes become a record of 4+120+4+4 = 132 bytes.
            for(k = 0; k < recordCount; k++) {
                byte[] chunkBytes = (byte[])records.elementAt(k);
                dataOut.writeInt(chunkBytes.length);
                dataOut.write(chunkBytes);
                chunkBytes = null;
            }
           if(reportProgress) game.addProgress(5,false);
           // Cleared once joined, so the buffer does not keep the chunk arrays after the save.
           records.removeAllElements();

             data = byteOut.toByteArray();
             if(reportProgress)game.addProgress(5,true);
             // The whole save is a single record. load() finds it as record 1.
             recordStore.addRecord(data, 0, data.length);
             data = null;
             dataOut.close();
             byteOut.close();
             byteOut = null;
             dataOut = null;

            recordStore.closeRecordStore();
            recordStore = null;

             // Stores the counters that writeFighter gathered during this save, after the game
             // store has been closed.
             saveScore();


        } catch (Exception e) {}
    }

    /**
     * Writes mainQuests when isMain is true, otherwise sideQuests, as a count chunk followed by
     * one chunk per task.
     */
    void writeQuests(boolean isMain)  {

        try {
            Vector tasks = null;
            // The same method serves both lists. The flag picks the Vector, and load() calls
            // readQuests with the same flags in the same order.
            if(isMain)
                tasks = game.mainQuests;
            else
                tasks = game.sideQuests;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            // A null list still writes a count chunk of 0, keeping the reader in step.
            if(tasks == null) {

              dataOut.writeInt(0);
              byte[] data = byteOut.toByteArray();
              records.addElement(data);
              data = null;
              byteOut.close();
              byteOut = null;
              dataOut.close();
              dataOut = null;
              tasks = null;
              return;
            }

            int n = tasks.size();
            // The count goes in a chunk of its own. One chunk per task follows through writeQuest.
            dataOut.writeInt(n);
             byte[] data = byteOut.toByteArray();
             records.addElement(data);
             data = null;
            byteOut.close();
            byteOut = null;
            dataOut.close();
            dataOut = null;
            TaskManager taskEntry ;
            for(int i = 0; i < n; i++) {
               if(reportProgress) game.addProgress(1,false);
                taskEntry = (TaskManager)tasks.elementAt(i);
                writeQuest(taskEntry);
            }

        } catch (Exception e) { }
    }

    /**
     * Writes one task chunk, read back by parseQuest. It holds the int task id and the completed
     * and rewarded booleans, six bytes in all: four for the int and one for each boolean.
     */
    void writeQuest( TaskManager taskEntry)
    {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(taskEntry.taskId);
            dataOut.writeBoolean(taskEntry.completed);
            dataOut.writeBoolean(taskEntry.rewarded);
            dataOut.flush();
             byte[] data = byteOut.toByteArray();
             byteOut.close();
             byteOut = null;

             dataOut.close();
             dataOut = null;
             records.addElement(data);

        } catch (Exception e) {     }
    }

    /**
     * Writes the game-state chunk that readGameState decodes, with field order matching one for
     * one. The lengths of stats, openedPoints, tabsUnlocked and cellCooldowns are not stored, so
     * the reader relies on arrays of the same sizes. inventories.length is stored, and load() uses
     * it as inventoryCount.
     */
    void writeGameState() {

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            int k;
            int i1;
            int n;
            int sz;
           if(reportProgress) game.addProgress(1,false);
            for(k = 0; k < game.stats.length; k++) {
                dataOut.writeInt(game.stats[k]);
            }
            for(k = 0; k < game.openedPoints.length; k++) {
                dataOut.writeBoolean(game.openedPoints[k]);
            }
            dataOut.writeInt(game.difficulty);
            dataOut.writeBoolean(game.bonusFlag);
            dataOut.writeInt(game.difficulty2 );
            dataOut.writeInt(game.cellHeight);
            dataOut.writeInt(game.multiplier);
            // money is written as a long, eight bytes, while most other numeric fields are
            // four-byte ints.
            dataOut.writeLong(game.money);
            dataOut.writeInt(game.experience);
            dataOut.writeBoolean(game.musicEnabled);
            dataOut.writeBoolean(game.drawAfter);
            dataOut.writeBoolean(game.canRetry );
            dataOut.writeBoolean(game.extraFlag);
            for(k = 0; k < game.tabsUnlocked.length; k++) {
                dataOut.writeBoolean(game.tabsUnlocked[k]);
            }
            dataOut.writeBoolean(game.flagR);
            dataOut.writeInt(game.areaLevel);
            // Stored so that load() reads back exactly as many group lists as the loop in save()
            // writes.
            dataOut.writeInt(game.inventories.length);
           if(reportProgress) game.addProgress(1,false);
            dataOut.writeInt(game.currentPoint);
            // The grid-rounded value is stored, so a reload places the player on the grid.
            dataOut.writeInt(game.roundToGridX(game.spawnX));
            dataOut.writeInt(game.roundToGridY(game.spawnY));
            if(reportProgress) game.addProgress(1,false);
            // facing is written before the followers, as readGameState needs it when it respawns
            // them.
            dataOut.writeInt(game.playerWalker.facing);

            // Only each Walker's id is kept. readGameState respawns them from these ids.
            sz = game.followerWalkers.size();
            dataOut.writeInt(sz);
            for(i1 = 0; i1 < sz; i1++) {
                dataOut.writeInt(((Walker)game.followerWalkers.elementAt(i1)).id);
            }
            // cellCooldowns is written without a count, using its current length.
            for(k = 0; k < game.cellCooldowns.length; k++) {
                dataOut.writeInt(game.cellCooldowns[k]);
            }
           if(reportProgress) game.addProgress(1,false);
            // writeUTF throws for a null string or one longer than 65535 bytes once encoded.
            // Either case drops the whole state chunk.
            dataOut.writeUTF(game.eventLog);
            n = game.charEvents.size();
            dataOut.writeInt(n);
            for(k = 0; k < n; k++) {
                dataOut.writeUTF((String)game.charEvents.elementAt(k));
            }
            n = game.tagNames.size();
            dataOut.writeInt(n);
            for(k = 0; k < n; k++) {
                dataOut.writeUTF((String)game.tagNames.elementAt(k));
            }
            // Stored as the raw strings. readGameState both keeps them and splits each one at its
            // '*'.
            n = game.wallItems.size();
            dataOut.writeInt(n);
            for(k = 0; k < n; k++) {
                dataOut.writeUTF((String)game.wallItems.elementAt(k));
            }
            n = game.doorItems.size();
            dataOut.writeInt(n);
            for(k = 0; k < n; k++) {
                dataOut.writeUTF((String)game.doorItems.elementAt(k));
            }
            if(reportProgress) game.addProgress(1,false);
            n = game.effects.size();
            dataOut.writeInt(n);
            for(k = 0; k < n; k++) {
                dataOut.writeUTF((String)game.effects.elementAt(k));
            }
           if(reportProgress) game.addProgress(1,false);

            byte[] data = byteOut.toByteArray();
            byteOut.close();
            byteOut = null;
             dataOut.close();
             dataOut = null;
             // Added to records only after every field has been written, so a failure leaves no
             // partial state chunk.
             records.addElement(data);
             data = null;

        } catch (Exception e) {
        }
    }

    /**
     * Reads four counters from record 1 of the "score<slot>" store, one byte each, in the order
     * saveScore writes them. With a single byte each, a counter survives the round trip only
     * within 0 to 255.
     */
    void loadScore(){
        try{


            // Opening with create set to true means a missing store comes back empty, and the
            // counters are left unchanged.
            RecordStore recordStore = RecordStore.openRecordStore("score".concat(String.valueOf(GameCanvas.saveSlot)), true);
            if(recordStore.getNumRecords() > 0){

                byte[] recordBytes = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // read() returns the next byte as 0 to 255, or -1 if the record is shorter than
                // four bytes.
                canvas.scoreA = dataIn.read();
                canvas.scoreB = dataIn.read();
                canvas.scoreC = dataIn.read();
                canvas.scoreD = dataIn.read();
                byteIn.close();
                dataIn.close();
                byteIn = null;
                dataIn = null;
            }

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){ }
    }

    /**
     * Reads the four Events present flags from record 1 of the "presentLing<slot>" store, in the
     * order savePresentFlags writes them. An empty store leaves the flags as they are.
     */
    void loadPresentFlags(){
        try{


            RecordStore recordStore = RecordStore.openRecordStore("presentLing".concat(String.valueOf(GameCanvas.saveSlot)), true);
            int j = recordStore.getNumRecords();
            if(j > 0){

                byte[] sizeBuf = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(sizeBuf);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // readBoolean reads one byte each, matching writeBoolean on the save side.
                Events.presentA = dataIn.readBoolean();
                Events.presentB = dataIn.readBoolean();
                Events.presentC = dataIn.readBoolean();
                Events.presentD = dataIn.readBoolean();
                byteIn.close();
                dataIn.close();
                byteIn = null;
                dataIn = null;
            }

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){ }
    }
    /**
     * Reads Events.totalSms as a single byte, 0 to 255, from record 1 of the "totalSMS<slot>"
     * store. An empty store leaves it unchanged.
     */
    void loadTotalSms(){
        try{


            RecordStore recordStore = RecordStore.openRecordStore("totalSMS".concat(String.valueOf(GameCanvas.saveSlot)), true);
            int j = recordStore.getNumRecords();
            if(j > 0){

                byte[] sizeBuf = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(sizeBuf);
                DataInputStream dataIn = new DataInputStream(byteIn);
                 Events.totalSms  =dataIn.read();
                byteIn.close();
                dataIn.close();
                byteIn = null;
                dataIn = null;
            }

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){ }
    }

    /**
     * Reads Events.nowSend as a single byte from record 1 of the "nowSend<slot>" store, as
     * saveNowSend writes it. An empty store leaves it unchanged.
     */
    void loadNowSend(){
        try{


            RecordStore recordStore = RecordStore.openRecordStore("nowSend".concat(String.valueOf(GameCanvas.saveSlot)), true);
            int j = recordStore.getNumRecords();
            if(j > 0){

                byte[] sizeBuf = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(sizeBuf);
                DataInputStream dataIn = new DataInputStream(byteIn);
                 Events.nowSend  =dataIn.read();
                byteIn.close();
                dataIn.close();
                byteIn = null;
                dataIn = null;
            }

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){ }
    }

    /**
     * Replaces the "score<slot>" store with one record of four bytes, the counters in the order
     * loadScore reads them.
     */
    void saveScore(){
        try{
            // Deleting first means the new record is the only one, so it gets id 1, which
            // loadScore reads.
            RecordStore.deleteRecordStore("score".concat(String.valueOf(GameCanvas.saveSlot)));
            RecordStore recordStore = RecordStore.openRecordStore("score".concat(String.valueOf(GameCanvas.saveSlot)), true);

             ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             DataOutputStream dataOut = new DataOutputStream(byteOut);


             // write(int) keeps only the low eight bits, so each counter takes one byte.
             dataOut.write(canvas.scoreA);
             dataOut.write(canvas.scoreB);
             dataOut.write(canvas.scoreC);
             dataOut.write(canvas.scoreD);

             byte[] data = byteOut.toByteArray();

             recordStore.addRecord(data, 0, data.length);
             dataOut.close();
             byteOut.close();
             dataOut = null;
             byteOut = null;

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){   }
    }

    /**
     * Replaces the "totalSMS<slot>" store with a one-byte record holding the low eight bits of
     * Events.totalSms.
     */
    void saveTotalSms(){
        try{
            RecordStore.deleteRecordStore("totalSMS".concat(String.valueOf(GameCanvas.saveSlot)));
            RecordStore recordStore = RecordStore.openRecordStore("totalSMS".concat(String.valueOf(GameCanvas.saveSlot)), true);

             ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             DataOutputStream dataOut = new DataOutputStream(byteOut);


             dataOut.write(Events.totalSms );


             byte[] data = byteOut.toByteArray();

             recordStore.addRecord(data, 0, data.length);
             dataOut.close();
             byteOut.close();
             dataOut = null;
             byteOut = null;

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){   }
    }

    /**
     * Replaces the "nowSend<slot>" store with a one-byte record holding the low eight bits of
     * Events.nowSend.
     */
    void saveNowSend(){
        try{
            RecordStore.deleteRecordStore("nowSend".concat(String.valueOf(GameCanvas.saveSlot)));
            RecordStore recordStore = RecordStore.openRecordStore("nowSend".concat(String.valueOf(GameCanvas.saveSlot)), true);

             ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             DataOutputStream dataOut = new DataOutputStream(byteOut);


             dataOut.write(Events.nowSend );


             byte[] data = byteOut.toByteArray();

             recordStore.addRecord(data, 0, data.length);
             dataOut.close();
             byteOut.close();
             dataOut = null;
             byteOut = null;

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){   }
    }


    /**
     * Replaces the "presentLing<slot>" store with a four-byte record of the present flags, one
     * byte per boolean, in the order loadPresentFlags reads them.
     */
    void savePresentFlags(){
        try{
            RecordStore.deleteRecordStore("presentLing".concat(String.valueOf(GameCanvas.saveSlot)));
            RecordStore recordStore = RecordStore.openRecordStore("presentLing".concat(String.valueOf(GameCanvas.saveSlot)), true);

             ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             DataOutputStream dataOut = new DataOutputStream(byteOut);

             dataOut.writeBoolean(Events.presentA );
             dataOut.writeBoolean(Events.presentB );
             dataOut.writeBoolean(Events.presentC );
             dataOut.writeBoolean(Events.presentD );

             byte[] data = byteOut.toByteArray();

             recordStore.addRecord(data, 0, data.length);
             dataOut.close();
             byteOut.close();
             dataOut = null;
             byteOut = null;

            recordStore.closeRecordStore();
            recordStore = null;
        }catch(Exception exception){   }
    }


}
