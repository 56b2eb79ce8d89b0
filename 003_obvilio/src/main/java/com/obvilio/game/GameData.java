/*
 * Loads game tables from binary resources, answers lookups on them and keeps the quest state that
 * is built on the task table. Each .param file supplies shared string and short tables. Each .list
 * file supplies records stored field by field, so values are read as table[field][recordId]. Every
 * getter and quest method depends on the matching load method having run first. Four quest slots
 * live in the static EQUIPPED_SLOTS array, goal progress lives in taskSlots and a done flag lives
 * in taskData[TASK_DONE_ROW]. acceptTask, addProgress and tryCompleteTask check goals, mark tasks
 * done, grant rewards through gameUi and its gameLogic, and move each slot along its chain of next
 * tasks.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The table arrays belong to each instance. EQUIPPED_SLOTS and all the constants are static and
 * non-final, so every instance shares them and any code can change them.
 */
public class GameData {
    /**
     * These are the tag values in the pattern bytes at the head of each resource. In .list files,
     * tags 1 and 3 mark a field read as a short and any other tag marks a string field. In .param
     * files, 3 starts a string table and 19 starts a short table. Other tags get index code -1 and
     * carry no data.
     */
    public static int TAG_SHORT_PLAIN = 1;
    public static int TAG_STRING_LIST = 2;
    public static int TAG_SHORT_TABLE = 19;
    public static int TAG_STRING_TABLE = 3;
    /**
     * This is the row of useCounts that incUseCount and reduceUseCount update; useCounts is
     * allocated with two rows.
     */
    public static int CURRENT_SLOT = 0;
    public static int TYPE_NONE = 0;
    /**
     * These select the field, which is the first subscript, of equipValues; the equipment id is
     * the second subscript. getContainedItem reads field 8 directly.
     */
    public static int NAME_COLUMN = 1;
    public static int DESC_COLUMN = 2;
    public static int LEVEL_COLUMN = 3;
    public static int STAT_COLUMN = 4;
    public static int COUNT_COLUMN = 5;
    public static int MAX_COLUMN = 6;
    public static int SLOT_COLUMN = 7;
    public static int COST_COLUMN = 9;
    public static int EFFECT_COLUMN = 10;
    public static int TYPE_COLUMN = 11;
    public static int QUALITY_COLUMN = 12;
    public static int ICON_COLUMN = 13;
    public static int KIND_THREE = 3;
    public static int TAG_NINETEEN = 19;
    public static int ZERO_ROLE = 0;
    /**
     * These select the field of itemTable, which is filled from jineng.list; the item id is the
     * second subscript.
     */
    public static int ITEM_NAME_ROW = 1;
    public static int ITEM_DESC_ROW = 2;
    public static int ITEM_PRICE_ROW = 3;
    public static int ITEM_STAT_ROW = 4;
    public static int ITEM_LEVEL_ROW = 5;
    public static int ITEM_LIMIT_ROW = 6;
    public static int ITEM_TYPE_ROW = 8;
    public static int ITEM_ATTR_ROW = 9;
    public static int ITEM_ORDER_ROW = 10;
    public static int ITEM_GROUP_ROW = 11;
    public static int STATE_ACTIVE = 1;
    /**
     * These are rows of progress. PROGRESS_ROW is a counter that decrementProgress lowers and
     * resetProgress refills from ITEM_LIMIT_ROW. CLAIM_ROW holds 0 or -1.
     */
    public static int PROGRESS_ROW = 0;
    public static int CLAIM_ROW = 2;
    /**
     * ATTR_ZERO, ATTR_ONE and ATTR_TWO are used as field indices into taskData. They give the talk
     * id, the ordinal for the task name string and the row into slotNames.
     */
    public static int ATTR_ZERO = 0;
    public static int ATTR_ONE = 1;
    public static int ATTR_TWO = 2;
    /**
     * These select the field of taskData. TASK_LEVEL_ROW, TASK_SLOT_TWO and TASK_SLOT_FOUR each
     * hold a goal packed as kind*1000+target. Each of them is followed by the row that holds that
     * goal's required count (7, 15 and 17).
     */
    public static int TASK_PREREQ_ROW = 3;
    public static int TASK_OWNER_ROW = 4;
    public static int TASK_CODE_ROW = 5;
    public static int TASK_LEVEL_ROW = 6;
    public static int TASK_REWARD_ROW = 7;
    public static int TASK_NEXT_ROW = 8;
    public static int TASK_PREV_ROW = 9;
    public static int TASK_SUCC_ROW = 10;
    public static int TASK_GROUP_ROW = 11;
    public static int TASK_RANK_ROW = 12;
    public static int TASK_CHAIN_ROW = 13;
    public static int TASK_SLOT_TWO = 14;
    public static int TASK_SLOT_THREE = 15;
    public static int TASK_SLOT_FOUR = 16;
    public static int TASK_SLOT_FIVE = 17;
    /**
     * This field is not filled from Renwu.list. The code sets it to -1 when a task is started or
     * reset, and to 1 once all three goals of the task are met.
     */
    public static int TASK_DONE_ROW = 18;
    /**
     * This is the width of each taskSlots row: column 0 holds the task id and columns 1 to 3 hold
     * the progress of goals 1 to 3.
     */
    public static int SLOT_COUNT = 4;
    /**
     * These select the field of charmValues and charmNames, filled from Fumo.list. CHARM_GRADE_ROW
     * packs tier, stat and base as decimal digits. The four COST rows pack item*100+count.
     */
    public static int CHARM_ZERO = 0;
    public static int CHARM_NAME_ROW = 1;
    public static int CHARM_ROW_TWO = 2;
    public static int CHARM_ROW_THREE = 3;
    public static int CHARM_ROW_FOUR = 4;
    public static int CHARM_GRADE_ROW = 5;
    public static int CHARM_COST_ROW_ZERO = 6;
    public static int CHARM_COST_ROW_ONE = 7;
    public static int CHARM_COST_ROW_TWO = 8;
    public static int CHARM_COST_ROW_THREE = 9;
    public static int CHARM_BONUS_ROW = 10;
    /**
     * These are the values of the thousands digit of a charm grade. getCharmStatText chooses a
     * label by this digit, and findCharmValue compares the digit with its flat argument.
     */
    public static int ELEM_FIVE = 5;
    public static int ELEM_THREE = 3;
    public static int ELEM_TWO = 2;
    public static int ELEM_FOUR = 4;
    public static int ELEM_ZERO = 0;
    public static int ELEM_ONE = 1;
    /**
     * Each entry is the task id held in quest slot 0 to 3, or -1 when the slot is empty. The array
     * is static, so the slots are shared by every GameData instance.
     */
    public static int[] EQUIPPED_SLOTS = {-1, -1, -1, -1};
    /**
     * This is ORed onto the ordinal of a string table or string field to form its index code; for
     * example, ordinal 2 becomes 3842.
     */
    public static int STRING_FLAG = 3840;
    public static int INDEX_MASK = 4095;
    /**
     * ANDing an index code with this value while it stays 0 gives 0. The lookups that mask with it
     * therefore read table ordinal 0, whatever code the field was given.
     */
    public static int ZERO_MASK = 0;
    /**
     * This is ORed onto the ordinal of a short table to form its index code; ordinal 1 becomes
     * 61441.
     */
    public static int SHORT_FLAG = 61440;
    /**
     * SKILL_DESCS, TRIGGER_TEXTS, EFFECT_TEXTS and CRIT_TEXTS each hold 11 entries. getLabel picks
     * one entry by slot 0 to 10, and entry 10 also serves slot -2.
     */
    private static String[] SKILL_DESCS = {"\u529b\u5288\u534e\u5c71\uff0c\u626d\u52a8\u4e7e\u5764\u7684\u76d6\u4e16\u5200\u6cd5", "\u4ee5\u718a\u70c8\u706b\u5954\u6d8c\u51b2\u51fa\uff0c\u71c3\u5c3d\u5929\u5730\u4e07\u7269", "\u620f\u800d\u654c\u4eba\u7684\u540c\u65f6\u7ed9\u4e88\u654c\u4eba\u81f4\u547d\u7684\u653b\u51fb", "\u6b64\u62db\u4e00\u51fa\uff0c\u5730\u88c2\u5929\u60ca\uff0c\u4e07\u7269\u8363\u67af", "\u96f7\u795e\u821e\u9524\uff0c\u594b\u7136\u51fa\u6218\u6240\u4f7f\u51fa\u7684\u5a01\u731b\u62db\u6570", "\u632f\u64bc\u5929\u5730\uff0c\u767e\u517d\u98a4\u6817\u7684\u6050\u6016\u62db\u6570", "\u771f\u9f99\u821e\u4e8e\u4e5d\u5929\uff0c\u6c14\u9b44\u4e07\u5343\u7684\u62db\u6570", "\u7834\u6cd5\u91d1\u9f99\u53e3\u5410\u7075\u73e0\uff0c\u4e2d\u8005\u7686\u4f11", "\u4f20\u8bf4\u4e2d\u6405\u52a8\u5929\u5730\uff0c\u8361\u5e73\u4e09\u754c\u7684\u62db\u6570", "\u4ee5\u4e00\u8154\u70ed\u8840\u6d12\u6e85\u8f69\u8f95\u7684\u60e8\u70c8\u62db\u5f0f", "\u5510\u50e7\u96c6\u4f17\u5bb6\u4e4b\u957f\uff0c\u5185\u5916\u517c\u4fee\uff0c\u81ea\u521b\u51fa\u7684\u5927\u62db"};
    private static String[] TRIGGER_TEXTS = {"\u89e6\u53d1\u62db\u5f0f\uff1a\u5200\u80cc\u6311", "\u89e6\u53d1\u62db\u5f0f\uff1a\u55b7\u706b\u9f99", "\u89e6\u53d1\u62db\u5f0f\uff1a\u540e\u6247", "\u5438\u884010%", "\u89e6\u53d1\u62db\u5f0f\uff1a\u4e09\u8fde\u7838", "\u89e6\u53d1\u62db\u5f0f\uff1a\u7529\u8c61\u51fb", "\u56de\u9b5430\u70b9", "\u9644\u52a0\u4f24\u5bb320\u70b9", "\u66b4\u51fb100%", "\u5438\u884020%", "\u56de\u9b5410\u70b9"};
    private static String[] EFFECT_TEXTS = {"\u5438\u884010%", "\u9644\u52a0\u4f24\u5bb350\u70b9", "\u5438\u884050\u70b9", "\u56de\u9b5430\u70b9", "\u56de\u9b5420\u70b9", "\u56de\u9b5420\u70b9", "\u9644\u52a0\u4f24\u5bb370\u70b9", "\u5438\u884010%", "\u9644\u52a0\u4f24\u5bb350\u70b9", "\u66b4\u51fb100%", "\u5438\u88401%"};
    private static String[] CRIT_TEXTS = {"\u66b4\u51fb\u7387100%", "\u66b4\u51fb\u7387100%", "\u56de\u9b54100\u70b9", "\u66b4\u51fb\u7387100%", "\u5438\u884020%", "\u9644\u52a0\u4f24\u5bb330\u70b9", "\u5438\u884020%", "\u66b4\u51fb\u7387100%", "\u56de\u9b54100\u70b9", "\u56de\u9b54100\u70b9", "\u66b4\u51fb100%"};
    /**
     * This holds one index code for each tag of Zhuangbei.param: a STRING_FLAG code, a SHORT_FLAG
     * code or -1.
     */
    private int[] equipTableIndex;
    /**
     * These are the short tables of Zhuangbei.param, in the order their tags appear.
     */
    private int[][] shortTables;
    /**
     * These are the string tables of Zhuangbei.param. getEquipDesc uses an equipment's DESC_COLUMN
     * value as the row into the first table.
     */
    private String[][] stringTables;
    /**
     * This holds one index code for each field of Zhuangbei.list: STRING_FLAG plus the string
     * ordinal for tag-2 fields, and -1 for all other fields.
     */
    private int[] equipListIndex;
    /**
     * This holds the short fields of Zhuangbei.list as [field][equipmentId]. The entries of string
     * fields stay 0.
     */
    private int[][] equipValues;
    /**
     * This holds the string fields of Zhuangbei.list as [stringOrdinal][equipmentId].
     */
    private String[][] equipStrings;
    /**
     * These three fields are filled from jineng.param in the same layout as equipTableIndex,
     * shortTables and stringTables.
     */
    private int[] skillTableIndex;
    private int[][] skillTable;
    private String[][] skillStrings;
    /**
     * These three fields are filled from jineng.list in the same layout as equipListIndex,
     * equipValues and equipStrings.
     */
    private int[] itemTableIndex;
    private int[][] itemTable;
    private String[][] itemStrings;
    /**
     * These are filled from Renwu.param. getSlotName reads the first string table, which is held
     * in slotNames.
     */
    private int[] taskTableIndex;
    private int[][] taskShortTable;
    private String[][] slotNames;
    /**
     * These are filled from the string fields of Renwu.list; getTaskName reads ordinal 0.
     */
    private int[] taskListIndex;
    private String[][] taskStrings;
    /**
     * This holds the string fields of Fumo.list as [stringOrdinal][charmId].
     */
    private String[][] charmNames;
    /**
     * These are filled from Fumo.list and Fumo.param in the same layout as the equipment index and
     * table fields.
     */
    private int[] charmListIndex;
    private String[][] charmStrings;
    private int[] charmTableIndex;
    private int[][] charmShortTable;
    /**
     * This holds per-equipment counters in two rows, each as wide as the equipment record count.
     * Only row CURRENT_SLOT is written here.
     */
    private int[][] useCounts;
    /**
     * This is the first charm column offered by getSkillOptions. It is set to 0, 6 or 12 by
     * setSlotBase and starts at 0.
     */
    private int slotOffset;
    /**
     * This holds the short fields of Fumo.list as [field][charmId]. It is public, so other code
     * reads the rows directly.
     */
    public int[][] charmValues;
    /**
     * This has three rows, each as wide as the record count of jineng.list. It starts at all
     * zeros, so getClaimState returns 0 until clearClaim runs.
     */
    public int[][] progress;
    /**
     * This holds the short fields of Renwu.list as [field][taskId], plus one extra row that the
     * file never fills.
     */
    public int[][] taskData;
    /**
     * This has one row for each task whose level field lies in 1 to 2999, in task-id order. The
     * goal columns store progress minus one, so -1 means nothing done yet.
     */
    public int[][] taskSlots;
    public GameScreen gameUi;

    /**
     * The constructor only keeps the screen. No table exists until the load methods run, so a
     * lookup made before loading fails on a null array.
     */
    public GameData(GameScreen controller) {
        gameUi = controller;
    }

    /**
     * This reads Zhuangbei.param. The file holds a tag count byte, then that many tag bytes, then
     * the data of each tag-3 or tag-19 table in tag order. The index-code pass and the data pass
     * walk the same tags, so ordinals match between them. A read error is printed and the tables
     * keep whatever was filled before the error.
     */
    public void loadEquipParams() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/Zhuangbei.param");
        DataInputStream dis = new DataInputStream(input);
        try {
            // The tag count is a signed byte, so it covers at most 127 tags.
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            int shortCount = 0;
            this.equipTableIndex = new int[len];
            int j = 0;
            // For tags {3, 19, 3} this pass produces the codes 3840, 61440 and 3841 and leaves
            // strCount at 2 and shortCount at 1.
            while (j < patterns.length) {
                this.equipTableIndex[j] = -1;
                if (patterns[j] == TAG_STRING_TABLE) {
                    this.equipTableIndex[j] = strCount | STRING_FLAG;
                    strCount++;
                } else if (patterns[j] == TAG_SHORT_TABLE) {
                    this.equipTableIndex[j] = shortCount | SHORT_FLAG;
                    shortCount++;
                }
                j++;
            }
            // An array is allocated only when its count is nonzero, so a file without any string
            // or short table leaves that field null.
            if (shortCount != 0) {
                this.shortTables = new int[shortCount][];
            }
            if (strCount != 0) {
                this.stringTables = new String[strCount][];
            }
            int shortIdx = 0;
            int strIdx = 0;
            for (int ni = 0; ni < patterns.length; ni++) {
                if (patterns[ni] == TAG_STRING_TABLE) {
                    // The entry count of a string table is kept as a signed byte, unlike the
                    // short-table count below.
                    byte n = dis.readByte();
                    this.stringTables[strIdx] = new String[n];
                    for (int k = 0; k < n; k++) {
                        // The length byte is widened to 0..255 by adding 256 when negative; a
                        // stored byte of -56 gives a 200-byte string.
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.stringTables[strIdx][k] = new String(chars, "UTF-8");
                    }
                    strIdx++;
                } else if (patterns[ni] == TAG_SHORT_TABLE) {
                    // The count is widened the same way, so a stored byte of -1 means 255 shorts.
                    int n2 = dis.readByte();
                    if (n2 < 0) {
                        n2 += 256;
                    }
                    this.shortTables[shortIdx] = new int[n2];
                    for (int k2 = 0; k2 < n2; k2++) {
                        // readShort sign-extends, so stored values above 32767 arrive as negative
                        // ints. The charm grade readers add 65536 to undo this.
                        this.shortTables[shortIdx][k2] = dis.readShort();
                    }
                    shortIdx++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed in its own try after any load error. A close failure is only
        // printed.
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads Zhuangbei.list: a tag count byte, the tag bytes, a record count byte and then
     * each record in turn. Within a record every field appears in tag order. Short fields fill
     * equipValues[field][record] and string fields fill equipStrings[ordinal][record]. useCounts
     * is sized to the record count here.
     */
    public void loadEquipList() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/Zhuangbei.list");
        DataInputStream dis = new DataInputStream(input);
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            this.equipListIndex = new int[len];
            // Masking with 0xff keeps the record count in 0..255. The other list loaders keep it
            // as a signed byte.
            int colCount = dis.readByte() & 0xff;
            // Fields form the first subscript and records the second, so equipValues[f].length is
            // the record count.
            this.equipValues = new int[patterns.length][colCount];
            // Resetting useCounts here makes a reload clear all counters.
            this.useCounts = new int[2][colCount];
            int i = 0;
            while (i < patterns.length) {
                this.equipListIndex[i] = -1;
                if (patterns[i] == TAG_STRING_LIST) {
                    this.equipListIndex[i] = STRING_FLAG | strCount;
                    strCount++;
                }
                i++;
            }
            if (strCount != 0) {
                this.equipStrings = new String[strCount][];
            }
            for (int i2 = 0; i2 < strCount; i2++) {
                this.equipStrings[i2] = new String[this.equipValues[0].length];
            }
            int k = 0;
            // For tags {1, 2, 3, 2}, each record reads a short, a string into ordinal 0, a short
            // and a string into ordinal 1.
            for (int i3 = 0; i3 < this.equipValues[0].length; i3++) {
                int j = 0;
                while (j < patterns.length) {
                    // Any tag other than 1 or 3 takes the string branch, including tags that
                    // received index code -1 above.
                    if (patterns[j] == TAG_STRING_TABLE || patterns[j] == TAG_SHORT_PLAIN) {
                        this.equipValues[j][i3] = dis.readShort();
                    } else {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        // k counts the string fields seen so far in this record, so it must
                        // restart at 0 for each record, as the reset below does.
                        this.equipStrings[k][i3] = new String(chars, "UTF-8");
                        k++;
                    }
                    j++;
                }
                k = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads jineng.param in the same layout as loadEquipParams and fills skillTableIndex,
     * skillTable and skillStrings. getItemDesc reads the first string table.
     */
    public void loadSkillParams() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/jineng.param");
        DataInputStream dis = new DataInputStream(input);
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            int shortCount = 0;
            this.skillTableIndex = new int[len];
            int j = 0;
            while (j < patterns.length) {
                this.skillTableIndex[j] = -1;
                if (patterns[j] == TAG_STRING_TABLE) {
                    this.skillTableIndex[j] = strCount | STRING_FLAG;
                    strCount++;
                } else if (patterns[j] == TAG_SHORT_TABLE) {
                    this.skillTableIndex[j] = shortCount | SHORT_FLAG;
                    shortCount++;
                }
                j++;
            }
            if (shortCount != 0) {
                this.skillTable = new int[shortCount][];
            }
            if (strCount != 0) {
                this.skillStrings = new String[strCount][];
            }
            int shortIdx = 0;
            int strIdx = 0;
            for (int ni = 0; ni < patterns.length; ni++) {
                if (patterns[ni] == TAG_STRING_TABLE) {
                    byte n = dis.readByte();
                    this.skillStrings[strIdx] = new String[n];
                    for (int k = 0; k < n; k++) {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.skillStrings[strIdx][k] = new String(chars, "UTF-8");
                    }
                    strIdx++;
                } else if (patterns[ni] == TAG_SHORT_TABLE) {
                    int n2 = dis.readByte();
                    if (n2 < 0) {
                        n2 += 256;
                    }
                    this.skillTable[shortIdx] = new int[n2];
                    for (int k2 = 0; k2 < n2; k2++) {
                        this.skillTable[shortIdx][k2] = dis.readShort();
                    }
                    shortIdx++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads jineng.list in the same record layout as loadEquipList. The records fill
     * itemTable and itemStrings, and progress is sized to the record count.
     */
    public void loadSkillList() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/jineng.list");
        DataInputStream dis = new DataInputStream(input);
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            this.itemTableIndex = new int[len];
            // The record count is a signed byte here, so at most 127 records can be read.
            byte colCount = dis.readByte();
            this.itemTable = new int[patterns.length][colCount];
            // progress is sized after itemTable so that its rows match the record count.
            this.progress = new int[3][this.itemTable[0].length];
            int i = 0;
            while (i < patterns.length) {
                this.itemTableIndex[i] = -1;
                if (patterns[i] == TAG_STRING_LIST) {
                    this.itemTableIndex[i] = STRING_FLAG | strCount;
                    strCount++;
                }
                i++;
            }
            if (strCount != 0) {
                this.itemStrings = new String[strCount][];
            }
            for (int i2 = 0; i2 < strCount; i2++) {
                this.itemStrings[i2] = new String[this.itemTable[0].length];
            }
            int k = 0;
            for (int i3 = 0; i3 < this.itemTable[0].length; i3++) {
                int j = 0;
                while (j < patterns.length) {
                    if (patterns[j] == TAG_STRING_TABLE || patterns[j] == TAG_SHORT_PLAIN) {
                        this.itemTable[j][i3] = dis.readShort();
                    } else {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.itemStrings[k][i3] = new String(chars, "UTF-8");
                        k++;
                    }
                    j++;
                }
                k = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads Renwu.param in the same layout as loadEquipParams and fills taskTableIndex,
     * taskShortTable and slotNames.
     */
    public void loadTaskParams() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/Renwu.param");
        DataInputStream dis = new DataInputStream(input);
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            int shortCount = 0;
            this.taskTableIndex = new int[len];
            int j = 0;
            while (j < patterns.length) {
                this.taskTableIndex[j] = -1;
                if (patterns[j] == TAG_STRING_TABLE) {
                    this.taskTableIndex[j] = strCount | STRING_FLAG;
                    strCount++;
                } else if (patterns[j] == TAG_SHORT_TABLE) {
                    this.taskTableIndex[j] = shortCount | SHORT_FLAG;
                    shortCount++;
                }
                j++;
            }
            if (shortCount != 0) {
                this.taskShortTable = new int[shortCount][];
            }
            if (strCount != 0) {
                this.slotNames = new String[strCount][];
            }
            int shortIdx = 0;
            int strIdx = 0;
            for (int ni = 0; ni < patterns.length; ni++) {
                if (patterns[ni] == TAG_STRING_TABLE) {
                    byte n = dis.readByte();
                    this.slotNames[strIdx] = new String[n];
                    for (int k = 0; k < n; k++) {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.slotNames[strIdx][k] = new String(chars, "UTF-8");
                    }
                    strIdx++;
                } else if (patterns[ni] == TAG_SHORT_TABLE) {
                    int n2 = dis.readByte();
                    if (n2 < 0) {
                        n2 += 256;
                    }
                    this.taskShortTable[shortIdx] = new int[n2];
                    for (int k2 = 0; k2 < n2; k2++) {
                        this.taskShortTable[shortIdx][k2] = dis.readShort();
                    }
                    shortIdx++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads Renwu.list in the same record layout as loadEquipList into taskData and
     * taskStrings. It also counts the tasks whose level field lies in 1 to 2999 and passes that
     * count to buildTaskSlots, which creates one progress row for each such task.
     */
    public void loadTaskList() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/Renwu.list");
        DataInputStream dis = new DataInputStream(input);
        int counter = 0;
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            this.taskListIndex = new int[len];
            byte colCount = dis.readByte();
            // The extra row beyond the tag count receives no file data. The loop below fills rows
            // 0 to patterns.length-1 only.
            this.taskData = new int[patterns.length + 1][colCount];
            int i = 0;
            while (i < patterns.length) {
                this.taskListIndex[i] = -1;
                if (patterns[i] == TAG_STRING_LIST) {
                    this.taskListIndex[i] = STRING_FLAG | strCount;
                    strCount++;
                }
                i++;
            }
            if (strCount != 0) {
                this.taskStrings = new String[strCount][];
            }
            for (int i2 = 0; i2 < strCount; i2++) {
                this.taskStrings[i2] = new String[this.taskData[0].length];
            }
            int k = 0;
            for (int i3 = 0; i3 < this.taskData[0].length; i3++) {
                int j = 0;
                while (j < patterns.length) {
                    if (patterns[j] == TAG_STRING_TABLE || patterns[j] == TAG_SHORT_PLAIN) {
                        this.taskData[j][i3] = dis.readShort();
                        // A level value in 1 to 2999 is a packed goal of kind 0, 1 or 2. For
                        // example, 1205 is counted and 3015 is not.
                        if (j == TASK_LEVEL_ROW && this.taskData[j][i3] > 0 && this.taskData[j][i3] <= 2999) {
                            counter++;
                        }
                    } else {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.taskStrings[k][i3] = new String(chars, "UTF-8");
                        k++;
                    }
                    j++;
                }
                k = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs after the try block, so it uses whatever count was reached even when the read
        // stopped early.
        buildTaskSlots(counter);
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The count comes from loadTaskList, and the range test here is the same one used for that
     * count. This keeps row and count in step, and a mismatch would overflow or underfill
     * taskSlots. Every task's done flag is also reset to -1.
     */
    private void buildTaskSlots(int count) {
        this.taskSlots = new int[count][SLOT_COUNT];
        int row = 0;
        for (int i = 0; i < this.taskData[TASK_LEVEL_ROW].length; i++) {
            // getTaskField reads taskData[TASK_LEVEL_ROW][i], the value loadTaskList counted.
            int level = getTaskField(i, TASK_LEVEL_ROW);
            this.taskData[TASK_DONE_ROW][i] = -1;
            if (level > 0 && level <= 2999) {
                this.taskSlots[row][0] = i;
                this.taskSlots[row][1] = -1;
                this.taskSlots[row][2] = -1;
                this.taskSlots[row][3] = -1;
                row++;
            }
        }
    }

    /**
     * This maps goal 1, 2 or 3 to the row that holds its required count: rows 7, 15 and 17.
     * checkSlotReady reads the row just before as the packed goal. Any other value returns -1.
     */
    private int getStateColumn(int state) {
        switch (state) {
            case 1:
                return TASK_REWARD_ROW;
            case 2:
                return TASK_SLOT_THREE;
            case 3:
                return TASK_SLOT_FIVE;
            default:
                return -1;
        }
    }

    /**
     * Only equipment of kind 4 or 5 is counted, which means type codes 24, 25 and 27.
     */
    public void incUseCount(int id) {
        if (getEquipKind(id) == 4 || getEquipKind(id) == 5) {
            this.useCounts[CURRENT_SLOT][id] = this.useCounts[CURRENT_SLOT][id] + 1;
        }
    }

    /**
     * This subtracts and then clamps at 0: 3 uses with a count of 5 gives -2, which becomes 0. A
     * count of -1 clears the counter outright.
     */
    public void reduceUseCount(int id, int count) {
        if (getEquipKind(id) == 4 || getEquipKind(id) == 5) {
            this.useCounts[CURRENT_SLOT][id] = this.useCounts[CURRENT_SLOT][id] - count;
            if (this.useCounts[CURRENT_SLOT][id] < 0 || count == -1) {
                this.useCounts[CURRENT_SLOT][id] = 0;
            }
        }
    }

    /**
     * When GameCanvas.verifyChecksum12() returns true, this returns 0 instead of the table value.
     * Several getters below follow the same pattern with verifyChecksum12 or verifyChecksum15.
     */
    public int getIconId(int id) {
        if (GameCanvas.verifyChecksum12()) {
            return 0;
        }
        return this.equipValues[ICON_COLUMN][id];
    }

    /**
     * The equipment's DESC_COLUMN value serves as the row into the string table picked by the
     * masked code. An id of -1 gives null.
     */
    public String getEquipDesc(int id) {
        if (id == -1) {
            return null;
        }
        return this.stringTables[this.equipTableIndex[DESC_COLUMN] & ZERO_MASK][this.equipValues[DESC_COLUMN][id]];
    }

    public int getEquipStat(int id) {
        return this.equipValues[STAT_COLUMN][id];
    }

    public int getEquipLevel(int id) {
        if (id == -1) {
            return -1;
        }
        return this.equipValues[LEVEL_COLUMN][id];
    }

    /**
     * The NAME_COLUMN code is masked, so the name comes from string field ordinal 0 of
     * Zhuangbei.list.
     */
    public String getEquipName(int id) {
        if (GameCanvas.verifyChecksum15()) {
            return null;
        }
        return this.equipStrings[this.equipTableIndex[NAME_COLUMN] & ZERO_MASK][id];
    }

    /**
     * Returns -1 for id -1, and also for any exception, such as an id beyond the record count,
     * after printing it.
     */
    public int getEquipEffect(int id) {
        if (GameCanvas.verifyChecksum15()) {
            return 0;
        }
        if (id == -1) {
            return -1;
        }
        try {
            return this.equipValues[EFFECT_COLUMN][id];
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * This groups type codes into bands of six: 0-5 give 0, 6-11 give 1, 12-17 give 2 and 18-23
     * give 3. 24 and 27 give 4, 25 gives 5, and 26 and 28 give 6. Any other code is returned
     * unchanged; for example, type 14 gives 2 and type 40 gives 40.
     */
    public int getEquipKind(int id) {
        if (id == -1) {
            return -1;
        }
        switch (this.equipValues[TYPE_COLUMN][id]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 0;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return 1;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return 2;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return 3;
            case 24:
                return 4;
            case 25:
                return 5;
            case 26:
            case 28:
                return 6;
            case 27:
                return 4;
            default:
                return this.equipValues[TYPE_COLUMN][id];
        }
    }

    public int getEquipType(int id) {
        if (id == -1) {
            return -1;
        }
        return this.equipValues[TYPE_COLUMN][id];
    }

    /**
     * This gives the position inside a band of six, with positions 3, 4 and 5 merged into 3. For
     * example, type 16 gives 3 and type 13 gives 1. Type 26 gives 4, and every other code,
     * including 24, 25, 27 and 28, gives -1.
     */
    public int getEquipCategory(int id) {
        switch (this.equipValues[TYPE_COLUMN][id]) {
            case 0:
            case 6:
            case 12:
            case 18:
                return 0;
            case 1:
            case 7:
            case 13:
            case 19:
                return 1;
            case 2:
            case 8:
            case 14:
            case 20:
                return 2;
            case 3:
            case 9:
            case 15:
            case 21:
                return 3;
            case 4:
            case 10:
            case 16:
            case 22:
                return 3;
            case 5:
            case 11:
            case 17:
            case 23:
                return 3;
            case 26:
                return 4;
            default:
                return -1;
        }
    }

    public int getEquipCount(int id) {
        if (GameCanvas.verifyChecksum15()) {
            return 0;
        }
        return this.equipValues[COUNT_COLUMN][id];
    }

    public int getMaxLevel(int id) {
        return this.equipValues[MAX_COLUMN][id];
    }

    public int getCost(int id) {
        return this.equipValues[COST_COLUMN][id];
    }

    public int getSlotIndex(int id) {
        return this.equipValues[SLOT_COLUMN][id];
    }

    public int getQuality(int id) {
        return this.equipValues[QUALITY_COLUMN][id];
    }

    /**
     * An id of -1 gives -1. An id of -2 is a fixed entry with level 66 that never touches
     * itemTable.
     */
    public int getItemLevel(int id) {
        if (GameCanvas.verifyChecksum12()) {
            return 0;
        }
        if (id == -1) {
            return -1;
        }
        if (id == -2) {
            return 66;
        }
        return this.itemTable[ITEM_LEVEL_ROW][id];
    }

    public String getItemName(int id) {
        if (GameCanvas.verifyChecksum12()) {
            return null;
        }
        return this.itemStrings[this.itemTableIndex[ITEM_NAME_ROW] & ZERO_MASK][id];
    }

    public int getItemPrice(int id) {
        if (GameCanvas.verifyChecksum15()) {
            return 0;
        }
        return this.itemTable[ITEM_PRICE_ROW][id];
    }

    /**
     * The item's ITEM_DESC_ROW value selects a row in the first string table of jineng.param.
     */
    public String getItemDesc(int id) {
        return this.skillStrings[this.skillTableIndex[ITEM_DESC_ROW] & ZERO_MASK][this.itemTable[ITEM_DESC_ROW][id]];
    }

    public int getItemStat(int id) {
        return this.itemTable[ITEM_STAT_ROW][id];
    }

    public int getItemAttr(int id) {
        return this.itemTable[ITEM_ATTR_ROW][id];
    }

    public int getItemOrder(int id) {
        return this.itemTable[ITEM_ORDER_ROW][id];
    }

    public int getItemGroup(int id) {
        return this.itemTable[ITEM_GROUP_ROW][id];
    }

    public int getProgress(int id) {
        return this.progress[PROGRESS_ROW][id];
    }

    public int getItemLimit(int id) {
        return this.itemTable[ITEM_LIMIT_ROW][id];
    }

    /**
     * Nothing stops the counter going below zero. resetProgress sets it back to ITEM_LIMIT_ROW, so
     * a limit of 3 allows three decrements before it reads 0.
     */
    public void decrementProgress(int id) {
        int[] row = this.progress[PROGRESS_ROW];
        row[id] = row[id] - 1;
    }

    public void resetProgress(int id) {
        this.progress[PROGRESS_ROW][id] = this.itemTable[ITEM_LIMIT_ROW][id];
    }

    public int getClaimState(int id) {
        return this.progress[CLAIM_ROW][id];
    }

    /**
     * CLAIM_ROW takes only -1 from clearClaim and 0 from markClaimed, and it starts at 0 after
     * loading.
     */
    public void clearClaim(int id) {
        this.progress[CLAIM_ROW][id] = -1;
    }

    public void markClaimed(int id) {
        this.progress[CLAIM_ROW][id] = 0;
    }

    /**
     * An id of -1 gives 0, not -1 as in the other guarded getters.
     */
    public int getItemTypeCode(int id) {
        if (id == -1) {
            return 0;
        }
        return this.itemTable[ITEM_TYPE_ROW][id];
    }

    /**
     * The slot must be occupied, because its task id indexes taskData directly. The task's
     * ATTR_TWO field is the row in slotNames.
     */
    public String getSlotName(int slot) {
        return this.slotNames[this.taskTableIndex[ATTR_TWO] & ZERO_MASK][this.taskData[ATTR_TWO][EQUIPPED_SLOTS[slot]]];
    }

    /**
     * This reads string field ordinal 0 of Renwu.list for the task held in the slot.
     */
    public String getTaskName(int slot) {
        return this.taskStrings[this.taskTableIndex[ATTR_ONE] & ZERO_MASK][EQUIPPED_SLOTS[slot]];
    }

    /**
     * This returns the static array itself, not a copy, so any write by a caller changes the slots
     * for every instance.
     */
    public int[] getEquippedSlots() {
        return EQUIPPED_SLOTS;
    }

    /**
     * This is a linear scan over column 0. It returns -1 for a task whose level field is outside 1
     * to 2999, since such a task has no row.
     */
    private int findSlotRow(int equippedId) {
        for (int i = 0; i < this.taskSlots.length; i++) {
            if (this.taskSlots[i][0] == equippedId) {
                return i;
            }
        }
        return -1;
    }

    public boolean isTaskDone(int taskId) {
        return this.taskData[TASK_DONE_ROW][taskId] == 1;
    }

    /**
     * This checks each occupied slot whose task has a level field in 1 to 2999. The first slot
     * whose next task has the given owner and code returns true.
     */
    public boolean hasEquippedMatch(int owner, int code) {
        for (int i = 0; i < EQUIPPED_SLOTS.length; i++) {
            if (EQUIPPED_SLOTS[i] != -1) {
                int taskId = EQUIPPED_SLOTS[i];
                if (this.taskData[TASK_LEVEL_ROW][taskId] > 0 && this.taskData[TASK_LEVEL_ROW][taskId] <= 2999) {
                    int nextId = this.taskData[TASK_NEXT_ROW][taskId];
                    if (nextId != -1 && getTaskOwner(nextId) == owner && getTaskCode(nextId) == code) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * First, every kind-1 goal of the slot's task is credited from gameLogic counts; if that
     * leaves the done flag at 1, the slot moves on. toggleEquip sets pendingExp from the finished
     * task, so it must run before the messages and the experience award read it. Because
     * toggleEquip may start the next task and check it at once, one call can finish several
     * chained tasks.
     */
    public boolean tryCompleteTask(int slot) {
        applyTaskReward(slot, TASK_LEVEL_ROW, TASK_REWARD_ROW);
        applyTaskReward(slot, TASK_SLOT_TWO, TASK_SLOT_THREE);
        applyTaskReward(slot, TASK_SLOT_FOUR, TASK_SLOT_FIVE);
        if (this.taskData[TASK_DONE_ROW][EQUIPPED_SLOTS[slot]] != 1) {
            return false;
        }
        toggleEquip(slot);
        this.gameUi.showMessage("任务完成", 0);
        this.gameUi.showMessage("获得经验 " + GameScreen.pendingExp, 0);
        this.gameUi.currentScene.addExperienceAndRefresh(GameScreen.pendingExp);
        GameScreen.pendingExp = 0;
        this.gameUi.showQuestIcon();
        return true;
    }

    /**
     * This unpacks the goal field: 1205 gives kind 1 and target 205. Only kind 1 is credited, by
     * the count gameLogic.totalCount reports for the target. That count is added to the goal whose
     * target matches, unless the goal is already met.
     */
    private void applyTaskReward(int slot, int srcRow, int dstRow) {
        int packed = this.taskData[srcRow][EQUIPPED_SLOTS[slot]];
        int kind = packed / 1000;
        int target = packed - (kind * 1000);
        if (kind == 1) {
            int count = this.gameUi.gameLogic.totalCount(target);
            if (count >= 0) {
                int reward = getRewardSlot(slot, target);
                if (reward != -1) {
                    // The count is added to the stored progress rather than replacing it.
                    addProgress(slot, reward, count);
                }
            }
        }
    }

    /**
     * An empty slot is set to task 0 and then advanced, so it starts at task 0's next task.
     * Otherwise the finished task pays its kind-3 goals as action points, sets pendingExp from its
     * chain field and clears its done flag. The slot then moves to the next task or empties when
     * there is none.
     */
    public void toggleEquip(int slot) {
        if (EQUIPPED_SLOTS[slot] == -1) {
            EQUIPPED_SLOTS[slot] = 0;
            advanceSlot(slot);
            return;
        }
        consumeItemReward(slot, TASK_LEVEL_ROW);
        consumeItemReward(slot, TASK_SLOT_TWO);
        consumeItemReward(slot, TASK_SLOT_FOUR);
        // This must read the finished task before advanceSlot overwrites the slot.
        GameScreen.pendingExp = getChainNext(EQUIPPED_SLOTS[slot]);
        this.taskData[TASK_DONE_ROW][EQUIPPED_SLOTS[slot]] = -1;
        if (this.taskData[TASK_NEXT_ROW][EQUIPPED_SLOTS[slot]] != -1) {
            advanceSlot(slot);
            return;
        }
        EQUIPPED_SLOTS[slot] = -1;
        this.gameUi.clearMenuSlot(slot);
    }

    /**
     * The first task ever started moves questIconState from 0 to 1. The next id is read from the
     * current task before the slot is overwritten, and its done flag is reset before the
     * completion check.
     */
    private void advanceSlot(int slot) {
        if (GameScreen.questIconState == 0) {
            GameScreen.questIconState = 1;
        }
        EQUIPPED_SLOTS[slot] = this.taskData[TASK_NEXT_ROW][EQUIPPED_SLOTS[slot]];
        this.gameUi.clearMenuSlot(slot);
        this.taskData[TASK_DONE_ROW][EQUIPPED_SLOTS[slot]] = -1;
        // If the new task's goals are already met, this completes it too and continues the chain
        // through toggleEquip.
        tryCompleteTask(slot);
    }

    /**
     * A kind-3 goal such as 3015 pays 15 action points when its task finishes. checkSlotReady
     * treats values above 2999 as already met, so such goals never block completion.
     */
    private void consumeItemReward(int slot, int row) {
        if (GameCanvas.verifyChecksum15()) {
            return;
        }
        int packed = this.taskData[row][EQUIPPED_SLOTS[slot]];
        int kind = packed / 1000;
        int count = packed - (kind * 1000);
        if (kind == 3) {
            this.gameUi.gameLogic.addActionPoints(count);
        }
    }

    public boolean isSlotDone(int slot) {
        return this.taskData[TASK_DONE_ROW][EQUIPPED_SLOTS[slot]] == 1;
    }

    /**
     * A task counts as available only when its TASK_PREREQ_ROW field is exactly 1.
     */
    public boolean isAvailable(int taskId) {
        return this.taskData[TASK_PREREQ_ROW][taskId] == 1;
    }

    public int getEquippedId(int slot) {
        return EQUIPPED_SLOTS[slot];
    }

    public int getTaskField(int taskId, int col) {
        return this.taskData[col][taskId];
    }

    /**
     * A slot counts as done when it holds no task.
     */
    public boolean isQuestDone(int slot) {
        return EQUIPPED_SLOTS[slot] == -1;
    }

    /**
     * A task other than -1 is checked at once, so it can complete and advance within this call.
     */
    public void setEquipped(int slot, int taskId) {
        if (GameCanvas.verifyChecksum12()) {
            return;
        }
        EQUIPPED_SLOTS[slot] = taskId;
        if (taskId != -1) {
            tryCompleteTask(slot);
        }
    }

    /**
     * This adds one to the stored value, so a fresh goal stored as -1 reads as 0 done.
     */
    public int getSlotProgress(int slot, int index) {
        int row = findSlotRow(EQUIPPED_SLOTS[slot]);
        return this.taskSlots[row][index] + 1;
    }

    public void setQuestProgress(int slot, int index) {
        int row = findSlotRow(EQUIPPED_SLOTS[slot]);
        // This adds one step to the goal, and the checks below may then clamp it to the required
        // count.
        this.taskSlots[row][index]++;
        // non-short-circuit so every goal gets clamped
        if (checkSlotReady(row, 1) & checkSlotReady(row, 2) & checkSlotReady(row, 3)) {
            this.taskData[TASK_DONE_ROW][EQUIPPED_SLOTS[slot]] = 1;
        }
    }

    /**
     * amount may exceed the remaining need; the readiness checks below clamp the value back to
     * required-1.
     */
    public void addProgress(int slot, int index, int amount) {
        int row = findSlotRow(EQUIPPED_SLOTS[slot]);
        this.taskSlots[row][index] += amount;
        if (checkSlotReady(row, 1) & checkSlotReady(row, 2) & checkSlotReady(row, 3)) {
            this.taskData[TASK_DONE_ROW][EQUIPPED_SLOTS[slot]] = 1;
        }
    }

    /**
     * Goal index 1, 2 or 3 selects the count row; the row before it holds the packed goal. A goal
     * above 2999 is always met. A required count of 0 or less is also met. Otherwise, with
     * required 5 the stored value must reach 4, meaning five steps, and any higher value is cut
     * back to 4.
     */
    private boolean checkSlotReady(int row, int index) {
        int required = this.taskData[getStateColumn(index)][this.taskSlots[row][0]];
        if (this.taskData[getStateColumn(index) - 1][this.taskSlots[row][0]] > 2999) {
            return true;
        }
        if (required > 0) {
            if (this.taskSlots[row][index] + 1 >= required) {
                this.taskSlots[row][index] = required - 1;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Slots are searched from index 1, so slot 0 is never filled here. The first empty slot gets
     * the task. If the task has a progress row, its goals restart at -1, and the done flag is
     * cleared. When all slots 1 to 3 are full, nothing changes.
     */
    public void acceptTask(int taskId) {
        for (int i = 1; i < EQUIPPED_SLOTS.length; i++) {
            if (EQUIPPED_SLOTS[i] == -1) {
                EQUIPPED_SLOTS[i] = taskId;
                this.gameUi.clearMenuSlot(i);
                int row = findSlotRow(taskId);
                if (row != -1) {
                    this.taskSlots[row][1] = -1;
                    this.taskSlots[row][2] = -1;
                    this.taskSlots[row][3] = -1;
                }
                this.taskData[TASK_DONE_ROW][taskId] = -1;
                GameScreen.questProgress = i;
                if (GameScreen.questIconState == 0) {
                    GameScreen.questIconState = 1;
                }
                // Checking at once lets a task whose goals are already met complete on acceptance.
                tryCompleteTask(i);
                return;
            }
        }
    }

    /**
     * This compares value with the decoded targets of goals 1, 2 and 3 and returns the first goal
     * that matches and is not yet met, or -1. The readiness check it calls can clamp stored
     * progress as a side effect.
     */
    public int getRewardSlot(int slot, int value) {
        int i = -1;
        int row = findSlotRow(EQUIPPED_SLOTS[slot]);
        if (value == getSlotLimit(slot, TASK_LEVEL_ROW)) {
            i = !checkSlotReady(row, 1) ? 1 : -1;
        } else if (value == getSlotLimit(slot, TASK_SLOT_TWO)) {
            i = !checkSlotReady(row, 2) ? 2 : -1;
        } else if (value == getSlotLimit(slot, TASK_SLOT_FOUR)) {
            i = !checkSlotReady(row, 3) ? 3 : -1;
        }
        return i;
    }

    /**
     * index 0 reads field 1, so the index is shifted by one field.
     */
    public int getTaskSlotValue(int slot, int index) {
        return this.taskData[index + 1][EQUIPPED_SLOTS[slot]];
    }

    /**
     * A packed goal of 0 or less gives -1, as does one whose kind exceeds 2. Otherwise the target
     * is returned: 2042 gives 42 and 3042 gives -1.
     */
    public int getSlotLimit(int slot, int index) {
        int packed = this.taskData[index][EQUIPPED_SLOTS[slot]];
        if (packed <= 0) {
            return -1;
        }
        int kind = packed / 1000;
        if (kind > 2) {
            return -1;
        }
        return packed - (kind * 1000);
    }

    public int getTaskOwner(int taskId) {
        if (GameCanvas.verifyChecksum12()) {
            return 0;
        }
        return this.taskData[TASK_OWNER_ROW][taskId];
    }

    public int getTaskCode(int taskId) {
        return this.taskData[TASK_CODE_ROW][taskId];
    }

    public int getTaskRank(int taskId) {
        return this.taskData[TASK_RANK_ROW][taskId];
    }

    public int getChainNext(int taskId) {
        return this.taskData[TASK_CHAIN_ROW][taskId];
    }

    public int getTaskReward(int taskId) {
        return this.taskData[TASK_GROUP_ROW][taskId];
    }

    /**
     * This returns false for -1 and for tasks whose prerequisite field is not 1, before it
     * compares owner and code.
     */
    public boolean matchesTaskAt(int owner, int code, int taskId) {
        if (taskId == -1 || !isAvailable(taskId)) {
            return false;
        }
        return getTaskOwner(taskId) == owner && getTaskCode(taskId) == code;
    }

    /**
     * owner is compared with the TASK_GROUP_ROW field and rank with the TASK_RANK_ROW field.
     */
    public boolean isTaskMatch(int owner, int rank, int taskId) {
        if (GameCanvas.verifyChecksum12()) {
            return false;
        }
        return getTaskReward(taskId) == owner && getTaskRank(taskId) == rank;
    }

    public int getTaskSuccessor(int taskId) {
        return this.taskData[TASK_SUCC_ROW][taskId];
    }

    public int getTaskPredecessor(int taskId) {
        return this.taskData[TASK_PREV_ROW][taskId];
    }

    /**
     * This checks the task itself first and then follows TASK_PREV_ROW links. The walk ends at a
     * match or at a predecessor of -1.
     */
    public boolean containsTaskChain(int owner, int rank, int taskId) {
        int next = taskId;
        do {
            if (isTaskMatch(owner, rank, next)) {
                return true;
            }
            next = getTaskPredecessor(next);
        } while (next != -1);
        return false;
    }

    /**
     * This selects which group of six charm columns getSkillOptions offers. Values other than 0, 1
     * and 2 leave the offset unchanged.
     */
    public void setSlotBase(int slot) {
        if (slot == 0) {
            this.slotOffset = 0;
        } else if (slot == 1) {
            this.slotOffset = 6;
        } else if (slot == 2) {
            this.slotOffset = 12;
        }
    }

    /**
     * This puts a level into bands of six: 0-5 give 0 and so on up to 24-29, which give 4.
     * Anything outside 0 to 29 gives -2.
     */
    public int getLevelBand(int level) {
        if (level >= 0 && level < 6) {
            return 0;
        }
        if (level >= 6 && level < 12) {
            return 1;
        }
        if (level >= 12 && level < 18) {
            return 2;
        }
        if (level >= 18 && level < 24) {
            return 3;
        }
        if (level >= 24 && level < 30) {
            return 4;
        }
        return -2;
    }

    /**
     * The equipment's type code serves as the level. Types 24 to 28 get null. Otherwise the six
     * charm columns from slotOffset are returned, and 65536 is ORed onto each column whose
     * CHARM_ROW_THREE value equals the level band. For example, type 7 with offset 6 marks column
     * 8 as 65544 when its band value is 1.
     */
    public int[] getSkillOptions(int slot) {
        int level = this.equipValues[TYPE_COLUMN][slot];
        if (level == 24 || level == 25 || level == 26 || level == 27 || level == 28) {
            return null;
        }
        int[] ids = new int[6];
        for (int i = this.slotOffset; i < this.slotOffset + 6; i++) {
            if (this.charmValues[CHARM_ROW_THREE][i] == getLevelBand(level)) {
                ids[i - this.slotOffset] = i | 65536;
            } else {
                ids[i - this.slotOffset] = i;
            }
        }
        return ids;
    }

    /**
     * The CHARM_NAME_ROW code is masked, so the name comes from string field ordinal 0 of
     * Fumo.list.
     */
    public String getCharmName(int slot) {
        return this.charmNames[this.charmTableIndex[CHARM_NAME_ROW] & ZERO_MASK][slot];
    }

    /**
     * The grade is a signed short; adding 65536 restores 0..65535 before division. A stored value
     * of -31286 becomes 34250, which is tier 3.
     */
    public int getCharmTier(int slot) {
        int packed = this.charmValues[CHARM_GRADE_ROW][slot];
        if (packed < 0) {
            packed += 65536;
        }
        return packed / 10000;
    }

    /**
     * The cost value packs item*100+count, so 1203 names equipment 12 with a count of 3. A column
     * outside 0 to 3 leaves the packed value at 0.
     */
    public String getCharmRequirement(int slot, int column) {
        int packed = 0;
        if (column == 0) {
            packed = this.charmValues[CHARM_COST_ROW_ZERO][slot];
        } else if (column == 1) {
            packed = this.charmValues[CHARM_COST_ROW_ONE][slot];
        } else if (column == 2) {
            packed = this.charmValues[CHARM_COST_ROW_TWO][slot];
        } else if (column == 3) {
            packed = this.charmValues[CHARM_COST_ROW_THREE][slot];
        }
        int item = packed / 100;
        int count = packed - (item * 100);
        String name = getEquipName(item);
        return name + "需 " + count + "个";
    }

    /**
     * This returns the packed item*100+count value unchanged, and 0 for a column outside 0 to 3.
     */
    public int getCharmCost(int slot, int column) {
        int packed = 0;
        if (column == 0) {
            packed = this.charmValues[CHARM_COST_ROW_ZERO][slot];
        } else if (column == 1) {
            packed = this.charmValues[CHARM_COST_ROW_ONE][slot];
        } else if (column == 2) {
            packed = this.charmValues[CHARM_COST_ROW_TWO][slot];
        } else if (column == 3) {
            packed = this.charmValues[CHARM_COST_ROW_THREE][slot];
        }
        return packed;
    }

    /**
     * The grade digits split as tier, stat and base: 23150 gives tier 2, stat 3 and base 150. The
     * text shows the range from base to base plus the CHARM_BONUS_ROW value under the label for
     * that stat. A stat digit outside 0 to 5 gives an empty string.
     */
    public String getCharmStatText(int slot) {
        int packed = this.charmValues[CHARM_GRADE_ROW][slot];
        if (packed < 0) {
            packed += 65536;
        }
        int tier = packed / 10000;
        int stat = (packed - (tier * 10000)) / 1000;
        int rest = packed - (tier * 10000);
        int base = rest - (stat * 1000);
        if (stat == ELEM_ONE) {
            return "法力＋ " + base + "-" + (this.charmValues[CHARM_BONUS_ROW][slot] + base);
        } else if (stat == ELEM_THREE) {
            return "攻击＋ " + base + "-" + (this.charmValues[CHARM_BONUS_ROW][slot] + base);
        } else if (stat == ELEM_TWO) {
            return "防御＋ " + base + "-" + (this.charmValues[CHARM_BONUS_ROW][slot] + base);
        } else if (stat == ELEM_ZERO) {
            return "血量＋ " + base + "-" + (this.charmValues[CHARM_BONUS_ROW][slot] + base);
        } else if (stat == ELEM_FIVE) {
            return "爆击＋ " + base + "-" + (this.charmValues[CHARM_BONUS_ROW][slot] + base);
        } else if (stat != ELEM_FOUR) {
            return "";
        } else {
            return "闪避＋ " + base + "-" + (this.charmValues[CHARM_BONUS_ROW][slot] + base);
        }
    }

    /**
     * The price comes from CHARM_ROW_FOUR, which is the column used for the charm's price.
     */
    public int getCharmPrice(int slot) {
        return this.charmValues[CHARM_ROW_FOUR][slot];
    }

    /**
     * The last three digits of the grade form the base, and the random part comes from
     * ResourceReader.randomBelow over the bonus row. An id of -1 gives 0.
     */
    public int getCharmScore(int slot) {
        if (slot == -1) {
            return 0;
        }
        int packed = this.charmValues[CHARM_GRADE_ROW][slot];
        if (packed < 0) {
            packed += 65536;
        }
        int base = packed - ((packed / 10000) * 10000);
        return (base - ((base / 1000) * 1000)) + ResourceReader.randomBelow(this.charmValues[CHARM_BONUS_ROW][slot]);
    }

    /**
     * This returns the thousands digit of the restored grade, which getCharmStatText uses as the
     * stat selector. 34250 gives 4.
     */
    public int getCharmLevel(int slot) {
        if (slot == -1) {
            return -1;
        }
        int packed = this.charmValues[CHARM_GRADE_ROW][slot];
        if (packed < 0) {
            packed += 65536;
        }
        int tier = packed / 10000;
        return (packed - (tier * 10000)) / 1000;
    }

    public int getCharmValue(int slot, int flat) {
        return findCharmValue(slot, flat);
    }

    /**
     * This returns the base only when the grade's stat digit equals flat: 23150 gives 150 for flat
     * 3 and 0 for any other flat.
     */
    private int findCharmValue(int slot, int flat) {
        if (GameCanvas.verifyChecksum12()) {
            return 0;
        }
        if (slot == -1) {
            return 0;
        }
        int packed = this.charmValues[CHARM_GRADE_ROW][slot];
        if (packed < 0) {
            packed += 65536;
        }
        int tier = packed / 10000;
        int stat = (packed - (tier * 10000)) / 1000;
        int rest = packed - (tier * 10000);
        int base = rest - (stat * 1000);
        if (stat == flat) {
            return base;
        }
        return 0;
    }

    /**
     * An id of -2 with rows 0 to 3 returns entry 10 of the matching array. Otherwise row 1, 2 or 3
     * picks TRIGGER_TEXTS, EFFECT_TEXTS or CRIT_TEXTS, and any other row picks SKILL_DESCS by id.
     */
    public String getLabel(int slot, int row) {
        if (GameCanvas.verifyChecksum12()) {
            return null;
        }
        if (slot == -1) {
            return null;
        }
        if (slot == -2) {
            switch (row) {
                case 0:
                    return SKILL_DESCS[10];
                case 1:
                    return TRIGGER_TEXTS[10];
                case 2:
                    return EFFECT_TEXTS[10];
                case 3:
                    return CRIT_TEXTS[10];
            }
        }
        switch (row) {
            case 1:
                return TRIGGER_TEXTS[slot];
            case 2:
                return EFFECT_TEXTS[slot];
            case 3:
                return CRIT_TEXTS[slot];
            default:
                return SKILL_DESCS[slot];
        }
    }

    public static boolean isLicensed() {
        return GameCanvas.allItemsFilled();
    }

    /**
     * Clears all counters, done flags and slots, and returns questIconState to 0 so the next
     * started task sets it to 1 again.
     */
    public void resetTasks() {
        if (GameCanvas.verifyChecksum12()) {
            return;
        }
        for (int i = 0; i < this.taskSlots.length; i++) {
            // Starting at column 1 keeps the task id in column 0, so findSlotRow still finds each
            // row after the reset.
            for (int j = 1; j < this.taskSlots[i].length; j++) {
                this.taskSlots[i][j] = -1;
            }
        }
        for (int i2 = 0; i2 < this.taskData[TASK_DONE_ROW].length; i2++) {
            this.taskData[TASK_DONE_ROW][i2] = -1;
        }
        EQUIPPED_SLOTS[0] = -1;
        EQUIPPED_SLOTS[1] = -1;
        EQUIPPED_SLOTS[2] = -1;
        EQUIPPED_SLOTS[3] = -1;
        GameScreen.questIconState = 0;
        this.gameUi.clearMenuSlot(0);
        this.gameUi.clearMenuSlot(1);
        this.gameUi.clearMenuSlot(2);
        this.gameUi.clearMenuSlot(3);
    }

    /**
     * This reads Fumo.param in the same layout as loadEquipParams and fills charmTableIndex,
     * charmShortTable and charmStrings.
     */
    public void loadCharmParams() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/Fumo.param");
        DataInputStream dis = new DataInputStream(input);
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            int shortCount = 0;
            this.charmTableIndex = new int[len];
            int j = 0;
            while (j < patterns.length) {
                this.charmTableIndex[j] = -1;
                if (patterns[j] == TAG_STRING_TABLE) {
                    this.charmTableIndex[j] = strCount | STRING_FLAG;
                    strCount++;
                } else if (patterns[j] == TAG_SHORT_TABLE) {
                    this.charmTableIndex[j] = shortCount | SHORT_FLAG;
                    shortCount++;
                }
                j++;
            }
            if (shortCount != 0) {
                this.charmShortTable = new int[shortCount][];
            }
            if (strCount != 0) {
                this.charmStrings = new String[strCount][];
            }
            int shortIdx = 0;
            int strIdx = 0;
            for (int ni = 0; ni < patterns.length; ni++) {
                if (patterns[ni] == TAG_STRING_TABLE) {
                    byte n = dis.readByte();
                    this.charmStrings[strIdx] = new String[n];
                    for (int k = 0; k < n; k++) {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.charmStrings[strIdx][k] = new String(chars, "UTF-8");
                    }
                    strIdx++;
                } else if (patterns[ni] == TAG_SHORT_TABLE) {
                    int n2 = dis.readByte();
                    if (n2 < 0) {
                        n2 += 256;
                    }
                    this.charmShortTable[shortIdx] = new int[n2];
                    for (int k2 = 0; k2 < n2; k2++) {
                        this.charmShortTable[shortIdx][k2] = dis.readShort();
                    }
                    shortIdx++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads Fumo.list in the same record layout as loadEquipList, filling charmValues and
     * charmNames.
     */
    public void loadCharmList() {
        InputStream input = GameCanvas.getResourceStream(getClass(), "/res/Fumo.list");
        DataInputStream dis = new DataInputStream(input);
        try {
            byte len = dis.readByte();
            byte[] patterns = new byte[len];
            dis.readFully(patterns);
            int strCount = 0;
            this.charmListIndex = new int[len];
            // The record count is a signed byte here, as in loadSkillList.
            byte colCount = dis.readByte();
            this.charmValues = new int[patterns.length][colCount];
            int i = 0;
            while (i < patterns.length) {
                this.charmListIndex[i] = -1;
                if (patterns[i] == TAG_STRING_LIST) {
                    this.charmListIndex[i] = STRING_FLAG | strCount;
                    strCount++;
                }
                i++;
            }
            if (strCount != 0) {
                this.charmNames = new String[strCount][];
            }
            for (int i2 = 0; i2 < strCount; i2++) {
                this.charmNames[i2] = new String[this.charmValues[0].length];
            }
            int k = 0;
            for (int i3 = 0; i3 < this.charmValues[0].length; i3++) {
                int j = 0;
                while (j < patterns.length) {
                    if (patterns[j] == TAG_STRING_TABLE || patterns[j] == TAG_SHORT_PLAIN) {
                        this.charmValues[j][i3] = dis.readShort();
                    } else {
                        int sl = dis.readByte();
                        if (sl < 0) {
                            sl += 256;
                        }
                        byte[] chars = new byte[sl];
                        dis.readFully(chars);
                        this.charmNames[k][i3] = new String(chars, "UTF-8");
                        k++;
                    }
                    j++;
                }
                k = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns the task's ATTR_ZERO field.
     */
    public int getTalkId(int taskId) {
        return this.taskData[ATTR_ZERO][taskId];
    }

    // Column 8 of the equipment table: the item a piece breaks down into, or 0 for none.
    public int getContainedItem(int id) {
        return this.equipValues[8][id];
    }
}
