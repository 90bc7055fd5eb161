/*
 * Runs a game on its own thread over a full-screen canvas. The constructor starts the thread, and
 * run() waits for the first show before looping. While the canvas is shown, each frame handles
 * pending hide/show requests, paces time, calls the subclass update() and runs the task manager.
 * It then asks for a repaint, which paint() answers by drawing black bars and calling render().
 * Key callbacks write into one of two 64-slot arrays, and commitKeys swaps them so game code can
 * read them. Helpers cover big-endian int buffers, zero-padded number text, pixel copies and
 * record stores. decodeMap reads a bit-packed level stream and passes each decoded value to hooks
 * that subclasses can override.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * GameBase — 游戏主循环与渲染框架
 *
 * 基于 FullCanvas + Runnable 的独立线程游戏引擎，主要职责：
 *   - 主循环与渲染，视口在 320×240 / 240×320 屏幕上居中，外围绘制黑边
 *   - 帧率控制（限制帧时间范围，累计偏差超过 40ms 时休眠补偿）
 *   - 生命周期管理（隐藏时暂停，重新显示 750ms 后恢复）
 *   - 64 个按键单元的双缓冲输入，以及软键与其他键同时按下时的清除
 *   - 按键映射表 (keyMap)，横屏时对调两个软键
 *   - 像素读写、位流解码、RecordStore 读写
 *
 * 子类必须实现的钩子：
 *   render(Graphics g)  — 绘制一帧画面
 *   update()            — 更新游戏逻辑（在渲染之前调用）
 *
 * 子类可重写 onStateChange(s) 以响应生命周期事件。
 */
public abstract class GameBase extends FullCanvas implements Runnable {
    /**
     * Set to the latest constructed engine; run() sets it back to null when its loop ends.
     */
    public static GameBase instance;

    /** 构造时记录的时间戳 (ms) */
    private long startTime;

    /** 引擎线程 */
    static Thread thread;

    /** 引擎生命周期状态：0=INIT, 3=RUNNING, 4=EXIT */
    private static volatile byte state;

    /** 启动标志，由 showNotify 设为 true，run() 线程循环等待该标志 */
    private static volatile boolean started;
    /**
     * Time of the previous updateFrameTiming() call, used as the base for measuring the next
     * frame's elapsed time.
     */
    private long lastFrameTime;

    /** 持有 MIDlet 引用，用于 notifyDestroyed() 退出时调用 */
    protected MIDlet midlet;

    /** 在暂停、恢复和退出时得到通知，并在每帧运行 */
    SoundPlayerImpl taskManager;

    /** readInt() 读取的缓冲区 */
    public static byte[] inBuffer;

    /** writeInt() 写入的缓冲区 */
    public static byte[] outBuffer;

    /** 缓冲区读写位置游标 */
    public static int inPos;
    /**
     * Write cursor into outBuffer; writeInt advances it by four per call, so callers position it
     * before a series of writes.
     */
    public static int outPos;

    /** 暂停时保存的 pendingFlag，恢复完成后写回 */
    boolean resumeFlag;

    /** 是否已进入暂停处理，恢复完成后清除 */
    boolean paused;

    /** resetFlags() 是否已执行过 */
    private boolean flagsSet;

    /** 由 resetFlags() 置位，暂停时清除，恢复后还原 */
    boolean pendingFlag;

    /** 由 resetFlags() 置位，未被读取 */
    private boolean stopFlag;

    /** 由 resetFlags() 置位，未被读取 */
    private boolean pauseFlag;

    /** sizeChanged() 回调时标记为 true，下一帧处理屏幕大小变化 */
    private boolean sizeDirty;
    /**
     * Used only during decodeMap(); readBits pulls one byte from it whenever bitsLeft reaches
     * zero.
     */
    private DataInputStream bitStream;

    /** 当前正在读取的字节缓存，由 readBits 逐位消耗 */
    private int currentByte;

    /** currentByte 中剩余的位数 */
    private int bitsLeft;

    /** 按键缓冲的同步锁 */
    private Object bufferLock = new Object();

    /**
     * Maps each key slot 1..63 to a device key code. A slot holding 0 never matches, because
     * setKeyState ignores code 0. Slots 27 and 29 are rewritten by updateScreenSize().
     */
    private static final int[] keyMap;
    /**
     * Read side of the key double buffer: game code tests it, and commitKeys fills it by swapping.
     * Each byte holds a press count in bits 0-5, the held flag 0x40 and the release flag 0x80.
     */
    private byte[] keyState = new byte[64];
    /**
     * Write side of the double buffer: key callbacks update it under bufferLock, and commitKeys
     * swaps it in as the new keyState.
     */
    private byte[] keyStatePrev = new byte[64];
    private int dirtyMarkA = 1;
    private int dirtyMarkB = 1;
    private int dirtyMarkC = 1;

    /** 本帧是否有任何键按下（包含软键），commitKeys 时转存到 lastAnyKeyDown */
    private boolean anyKeyDown;

    /** 上一帧是否有按键，用于游戏逻辑检测，hasKeyEvent() 返回此值 */
    private boolean lastAnyKeyDown;

    /** 值为 63，未被使用 */
    private static byte maxKeyIndex;

    /** 上一次提交按键时是否清除过左/右软键 (键码 27/29) */
    private boolean leftSoftWasDown;
    /**
     * Counterpart of leftSoftWasDown for slot 29.
     */
    private boolean rightSoftWasDown;

    /** 未被使用的锁对象 */
    private final Object auxLock = new Object();

    /** 帧步长计数器（未实际使用，保留） */
    private static int tickStep;

    /** --------------------------------------------------------------------
     * Frame timing — 帧率控制
     * ---------------------------------------------------------------------*/
    private int frameTimeMs;
    /**
     * Working limits that recomputeFrameLimits derives from requestedMin/requestedMax;
     * updateFrameTiming never reports a frame time below minFrameMs or above maxFrameMs.
     */
    private int minFrameMs;
    private int maxFrameMs;

    /** 由 onStateChange() 或画布隐藏时设为 true，下一帧重置时间基准 */
    private boolean resetTiming;

    /** 帧时间累计偏差 (ms)，钳位在 ±500 之间，超过 40 时休眠补偿 */
    private int lagMs;

    /** 用户设置的两个帧时间界限 (ms)，可通过 setRequestedMin/Max 修改 */
    private int requestedMin;
    /**
     * The constructor's defaults are 10 and 100. Either order is accepted, because
     * recomputeFrameLimits sorts the two values.
     */
    private int requestedMax;

    /** --------------------------------------------------------------------
     * Viewport — 画布渲染区域
     * ---------------------------------------------------------------------*/
    private int viewWidth;
    /**
     * Size of the area render() draws into; paint() clips to it and centres it on the screen.
     */
    private int viewHeight;

    /** 视口在屏幕中的偏移量（居中定位），以物理像素为单位 */
    private int offsetX, offsetY;
    /** 屏幕尺寸（320×240 或 240×320） */
    private static int screenWidth, screenHeight;
    /**
     * Size last passed to setViewport, kept so a screen switch can recompute the layout; -1 means
     * use the full screen.
     */
    private int requestedWidth  = -1;
    private int requestedHeight = -1;

    /** --------------------------------------------------------------------
     * Resume repaint handshake
     * ---------------------------------------------------------------------*/
    private volatile int pendingStateChange;
    /** 本帧是否绘制视口外的黑边 */
    private volatile boolean repaintNeeded;

    /** 请求下一帧绘制视口外的黑边 */
    private volatile boolean dirty;

    /** 绘制握手标志：主线程请求绘制时置位，paint() 完成后清除 */
    private volatile boolean painting;
    /**
     * Set when a resume has begun, so that tickResumeTimer polls the task manager until it reports
     * ready.
     */
    private boolean waitingForResume;
    /**
     * Frame time accumulated since the last readiness check; starts at 500 so that the first check
     * happens on the next frame.
     */
    private long waitAccum;
    /**
     * Time of the latest hide/show request; a resume waits until 750 ms have passed since this
     * time.
     */
    private volatile long pauseTimestamp;

    /**
     * 上一次生命周期状态，初始为 2 (RESUMED)。
     * 用于 hidden/paused 去重（避免重复调用 onStateChange）。
     */
    private int lastState = 2;

    /**
     * 暂停时调用 taskManager 期间为 true。
     */
    protected volatile boolean inEngineUpdate;

    /**
     * 子类必须实现的渲染方法，在 paint() 中调用，绘制一帧画面。
     *
     * @param g 当前帧的绘图上下文
     */
    public abstract void render(Graphics g);
    /**
     * Returns the MIDlet given to the constructor; requestPlatform and shutdown go through it.
     */
    public final MIDlet getMIDlet() { return this.midlet; }

    /**
     * 每帧在 update() 之前调用的钩子，默认空实现。
     */
    void preFrame() {}

    /**
     * 子类必须实现的逻辑更新方法，更新游戏状态。
     */
    public abstract void update();

    /**
     * Sleeps only for positive durations. For 50 ms or more it yields first, and an interruption
     * ends the sleep early without an error.
     */
    public static void sleepMs(int ms) {
        if (ms > 0) {
            if (ms >= 50) Thread.yield();
            try { Thread.sleep(ms); } catch (InterruptedException e) {}
        }
    }

    /**
     * 将整数按 big-endian 写入输出缓冲区 (outBuffer)，自动递增 outPos。
     */
    public static void writeInt(int x) {
        // Writes the high byte first, so 0x12345678 becomes 0x12, 0x34, 0x56, 0x78. Four bytes
        // must remain from outPos, or the array store throws.
        outBuffer[outPos] = (byte)(x >> 24); outPos++;
        outBuffer[outPos] = (byte)(x >> 16); outPos++;
        outBuffer[outPos] = (byte)(x >> 8);  outPos++;
        outBuffer[outPos] = (byte)x;    outPos++;
    }

    /**
     * 从输入缓冲区 (inBuffer) 读取 big-endian 整数，自动递增 inPos。
     */
    public static int readInt() {
        // Only the lower three bytes are masked, because the first byte's sign bits end up in bits
        // 24-31 anyway; bytes 0xFF 0xFF 0xFF 0xFE read back as -2.
        return inBuffer[inPos++] << 24
             | (inBuffer[inPos++] & 0xff) << 16
             | (inBuffer[inPos++] & 0xff) << 8
             | inBuffer[inPos++] & 0xff;
    }

    /**
     * 从系统属性中获取设备 IMEI 号码。
     * 依次查询 com.nokia.mid.imei / com.nokia.IMEI / phone.imei，
     * 每个属性的最后一段分别以大写和小写尝试。
     */
    public static String getImei() {
        // Each property name is tried twice, first with its last segment upper-cased and then
        // lower-cased: "phone.imei" is queried as "phone.IMEI" and then as "phone.imei". The first
        // value that is non-empty after trimming wins; the method returns null if none is.
        for (int attempt = 0; attempt < 3; ++attempt) {
            String propName = new String[] {"com.nokia.mid.imei", "com.nokia.IMEI", "phone.imei"}[attempt];
            int dotPos = propName.lastIndexOf('.') + 1;
            String prefix = propName.substring(0, dotPos);
            String suffix = propName.substring(dotPos);
            String imeiValue = System.getProperty(prefix + suffix.toUpperCase());
            if (imeiValue != null) {
                imeiValue = imeiValue.trim();
                if (imeiValue.length() != 0) {
                    return imeiValue;
                }
            }
            imeiValue = System.getProperty(prefix + suffix.toLowerCase());
            if (imeiValue != null) {
                imeiValue = imeiValue.trim();
                if (imeiValue.length() != 0) {
                    return imeiValue;
                }
            }
        }
        return null;
    }

    /**
     * 将整数追加到 StringBuffer 尾部（自动定位插入点）。
     */
    public static void appendInt(StringBuffer stringBuffer, int value) {
        // Width 0 means no zero padding, so 42 becomes "42".
        appendIntPadded(stringBuffer, value, 0);
    }

    /**
     * 将整数追加到 StringBuffer 尾部，并补零至指定宽度。
     */
    public static void appendIntPadded(StringBuffer stringBuffer, int value, int totalDigits) {
        // Inserting at the current length appends to the end.
        appendIntAt(stringBuffer, value, totalDigits, stringBuffer.length());
    }

    /**
     * 在 StringBuffer 指定位置插入整数字符，负数自动加 '-'，不足位数左补零。
     * 不小于 65536 时直接插入数值，不补零。
     */
    public static void appendIntAt(StringBuffer stringBuffer, int value, int totalDigits, int insertPos) {
        // The sign is inserted first and insertPos moves past it, so digits and padding land after
        // the '-'; -7 with width 3 gives "-007".
        if (value < 0) {
            value = -value;
            stringBuffer.insert(insertPos, '-');
            insertPos++;
        }
        // Values from 65536 up skip the multiply-and-shift path and are inserted with
        // StringBuffer.insert(int), ignoring totalDigits.
        if (value >= 65536) {
            stringBuffer.insert(insertPos, value);
        } else {
            int temp;
            // Digits come out least significant first, but each one is inserted at the same
            // position and pushes the earlier ones right. For 305 the steps give '5', then "05",
            // then "305".
            do {
                temp = value;
                // value * 52429 >>> 19 等于 value / 10（适用于小于 65536 的值）
                value = value * 52429 >>> 19;
                // (value << 3) + (value << 1) equals value * 10, so subtracting it from temp
                // leaves the last digit; 48 plus that digit is its character code.
                stringBuffer.insert(insertPos, (char)(48 + (temp - ((value << 3) + (value << 1)))));
                --totalDigits;
            } while (value != 0);
            // Padding counts down from totalDigits minus the digits written. 42 with width 5 adds
            // three zeros, giving "00042"; widths at or below the digit count add none.
            while (totalDigits > 0) {
                --totalDigits;
                stringBuffer.insert(insertPos, '0');
            }
        }
    }

    /**
     * 从以 id 命名的 RecordStore 中读取全部记录，拼接为一个 byte[] 返回。
     * 任何异常均返回 null（RecordStore 不存在、读取失败等）。
     */
    public byte[] readStore(int id) {
        RecordStore recordStore = null;
        byte[] resultData;
        try {
            // Opening with createIfNecessary false throws when the store is absent, and the catch
            // turns that into null.
            recordStore = RecordStore.openRecordStore(String.valueOf(id), false);
            if (recordStore != null) {
                // Record ids are read as 1..n. Stores written by writeStore have that layout,
                // because it recreates the store before adding records in order.
                int totalRecords = recordStore.getNumRecords();
                int totalBytes = 0;
                int i = 1;
                while (i <= totalRecords) {
                    totalBytes += recordStore.getRecordSize(i);
                    ++i;
                }
                // The first pass sizes the array, and the second copies each record at the running
                // offset so the records join in id order. An empty store gives a zero-length
                // array.
                resultData = new byte[totalBytes];
                totalBytes = 0;
                i = 1;
                while (i <= totalRecords) {
                    int recordLength = recordStore.getRecord(i, resultData, totalBytes);
                    totalBytes += recordLength;
                    ++i;
                }
            } else {
                resultData = null;
            }
        } catch (Throwable e) {
            resultData = null;
        }
        // The close runs after both success and failure; a close error is ignored and does not
        // change the result.
        if (recordStore != null) {
            try { recordStore.closeRecordStore(); } catch (Throwable e) {}
        }
        return resultData;
    }

    /**
     * 将 data 写入以 id 命名的 RecordStore。
     * 先删除同名旧存储，再分块写入（每块 768KB = 786432 bytes）；data 为 null 时只删除。
     * 出现异常时返回 false。
     */
    public boolean writeStore(int id, byte[] data) {
        String storeName = String.valueOf(id);
        RecordStore recordStore = null;
        boolean success = true;
        try {
            // An existing store is deleted rather than overwritten, so the new records start again
            // at id 1 and no old records remain after them.
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                for (int i = 0; i < storeNames.length; ++i) {
                    if (storeName.equals(storeNames[i])) {
                        RecordStore.deleteRecordStore(storeName);
                        break;
                    }
                }
            }
            if (data != null) {
                recordStore = RecordStore.openRecordStore(storeName, true);
                // Ceiling division: 1,000,000 bytes give 2 chunks, of 786432 and 213568 bytes. A
                // zero-length array gives no chunks and leaves an empty store, which readStore
                // returns as byte[0].
                int totalChunks = (data.length + 786432 - 1) / 786432;
                int bytesWritten = 0;
                int chunkIdx = 1;
                while (chunkIdx <= totalChunks) {
                    int chunkSize = data.length - bytesWritten;
                    if (chunkSize > 786432) { chunkSize = 786432; }
                    recordStore.addRecord(data, bytesWritten, chunkSize);
                    bytesWritten += chunkSize;
                    ++chunkIdx;
                }
            }
        } catch (Throwable e) {
            // Any failure during the list, delete, open or add steps returns false; the store may
            // by then already be deleted or partly written.
            success = false;
        }
        if (recordStore != null) {
            try { recordStore.closeRecordStore(); } catch (Throwable e) {}
        }
        return success;
    }

    /**
     * 首次调用时置位各标志，之后的调用不起作用。由 processStateRequests() 在暂停时调用。
     */
    synchronized void resetFlags(boolean unused) {
        // flagsSet makes only the first call per instance set the flags; later calls leave
        // whatever pause and resume have stored since.
        if (!flagsSet) {
            flagsSet = true;
            pendingFlag = true;
            stopFlag = true;
            pauseFlag = true;
        }
    }

    /**
     * 线程启动时调用一次的空钩子。
     */
    private void onStart() {
    }

    private void onLoop() {}
    /**
     * Thin wrapper: rows are read from pixels starting at pixelOffset, rowStride entries apart,
     * and drawn at clipX/clipY with the given size.
     */
    public static void drawPixels(Graphics graphics, int[] pixels, int pixelOffset, int rowStride, int clipX, int clipY, int clipWidth, int clipHeight, boolean hasAlpha) {
        graphics.drawRGB(pixels, pixelOffset, rowStride, clipX, clipY, clipWidth, clipHeight, hasAlpha);
    }
    public Image createImage(int imgWidth, int imgHeight, boolean hasAlpha, int argb) {
        // When hasAlpha is false, the alpha byte is forced to 0xFF so the fill colour is opaque.
        if (!hasAlpha) { argb |= 0xff000000; }
        return DirectUtils.createImage(imgWidth, imgHeight, argb);
    }
    /**
     * Reads the rectangle into targetPixels, then walks it row by row and sets colour-keyed pixels
     * to 0, which is fully transparent.
     */
    public static void readPixelsKeyed(Image srcImage, int[] targetPixels, int pixelOffset, int rowStride, int clipX, int clipY, int clipWidth, int clipHeight) {
        srcImage.getRGB(targetPixels, pixelOffset, rowStride, clipX, clipY, clipWidth, clipHeight);
        for (int row = 0; row < clipHeight; row++) {
            for (int col = 0; col < clipWidth; col++) {
                // 接近洋红 (0xF0F0F0 掩码下为 0xF000F0) 的像素视为透明
                if ((targetPixels[pixelOffset + col] & 0xf0f0f0) == 0xf000f0) {
                    targetPixels[pixelOffset + col] = 0;
                }
            }
            // Moves to the next row's start, matching the layout getRGB wrote with the same offset
            // and stride.
            pixelOffset += rowStride;
        }
    }
    /**
     * Reads the level in a fixed order: a leading byte, then an optional header, an optional tile
     * section and an optional object section, each present only when its 1-bit flag is set. Hooks
     * receive values as they are decoded, so setTile and setCell calls come after onSetupLayer and
     * onMapSize respectively.
     */
    public final void decodeMap(int levelNum) {
        // 从 ResourceLoader2 获取数据流，按位解码并依次回调各钩子
        this.bitStream = ResourceLoader2.openStream(levelNum);
        // Clearing the bit cursor makes readBits fetch a fresh byte and discards bits left over
        // from an earlier decode.
        this.currentByte = 0;
        this.bitsLeft = 0;
        // Shifting the 8-bit value left by 24 puts its top bit in the sign bit, so groundFilter is
        // 1 exactly when the first byte is 0x80 or more. In that case each section ends with 6
        // padding bits.
        int groundFilter = (this.readBits(8) << 24) < 0 ? 1 : 0;
        if (this.readFlag()) {
            this.onHeader(this.readBits(10));
            if (groundFilter != 0) { this.skipPadding(); }
        }
        if (this.readFlag()) {
            int layerId = this.readBits(8);
            int maxTileId = this.readBits(12);
            int startTile = this.readSignedBits(17);
            int fillId = this.readBits(10);
            int fillId2 = this.readBits(10);
            int extraMask = -1;
            if (this.readFlag()) { extraMask = this.readBits(10); }
            int count = this.readBits(12);
            this.onSetupLayer(layerId, maxTileId, startTile, fillId, fillId2, extraMask, count);
            // Slot 0 keeps the char default 0, and slots 1..count hold the decoded tiles, so a
            // cell index of 0 decodes to tile value 0.
            char[] tileTable = new char[count + 1];
            int codeLen = this.readBits(4);
            int idx = 0;
            while (idx < count) {
                // Stored codes are one-based. code-1 is split into a tile id 1..maxTileId in the
                // low 12 bits and the quotient above them: with maxTileId 100, a read of 250 gives
                // 249, then 50 | 2<<12 = 0x2032.
                int code = this.readBits(codeLen) - 1;
                tileTable[++idx] = (char)(code % maxTileId + 1 | (code / maxTileId << 12));
            }
            idx = 0;
            while (idx < count) {
                ++idx;
                this.setTile(extraMask, tileTable[idx]);
            }
            if (groundFilter != 0) { this.skipPadding(); }
            int mapW = this.readBits(12);
            int mapH = this.readBits(12);
            this.onMapSize(mapW, mapH);
            // Cell indices use as many bits as count's bit length. Count 5 (binary 101) needs 3
            // bits and count 8 needs 4; count 0 needs none, so every cell then reads 0.
            int indexBit = 0;
            int bitmask = count;
            while (bitmask > 0) {
                ++indexBit;
                bitmask >>= 1;
            }
            int y = 0;
            // Cells arrive row by row with x varying fastest, and each index selects a tileTable
            // entry.
            while (y < mapH) {
                for (int x = 0; x < mapW; ++x) {
                    int tileCat = this.readBits(indexBit);
                    this.setCell(x, y, tileTable[tileCat]);
                }
                ++y;
            }
        }
        if (this.readFlag()) {
            // objStartId serves as the row width for object positions: each position p becomes x =
            // bounds + p % objStartId and y = targetW + p / objStartId.
            int objStartId = this.readBits(16);
            int bounds = this.readBits(10);
            int targetW = this.readBits(10);
            int objCount = this.readBits(10);
            int deltaBits = this.readBits(5);
            int j = 0;
            while (j < objCount) {
                int objCat = this.readBits(10);
                int numDiff = this.readBits(12);
                this.onLayerBegin(objCat, numDiff);
                int[] runningDiffs = new int[numDiff];
                int currPos = 0;
                int k = 0;
                // Positions are stored as deltas from the previous one, so they never decrease;
                // deltas 3, 0, 5 give positions 3, 3, 8.
                while (k < numDiff) {
                    int delta = this.readBits(deltaBits);
                    runningDiffs[k] = currPos + delta;
                    currPos = currPos + delta;
                    ++k;
                }
                k = 0;
                while (k < numDiff) {
                    // Example: with objStartId 64, position 130 becomes x = bounds + 2 and y =
                    // targetW + 2.
                    this.placeSprite(objCat, bounds + runningDiffs[k] % objStartId, targetW + runningDiffs[k] / objStartId);
                    ++k;
                }
                if (groundFilter != 0) { this.skipPadding(); }
                ++j;
            }
        }
        // Dropping the reference ends the decode; readBits needs a stream again, which only the
        // next decodeMap provides.
        this.bitStream = null;
    }

    /** 跳过 6 位填充 */
    private void skipPadding() {
        this.readBits(6);
    }

    /**
     * 从位流中连续读取指定位数的无符号整数，先读到的位在高位。
     *
     * @param bitCount 读取的位数
     * @return 读取到的整数值
     */
    public final int readBits(int bitCount) {
        // Bits are taken most significant first and can span bytes. With bytes 0xB4 0x80 pending,
        // readBits(3) returns binary 101 = 5. readBits(6) then takes the remaining 10100 plus one
        // bit of the next byte, giving 101001 = 41.
        int result = 0;
        int bitOffset = bitCount;
        while (bitOffset > 0) {
            if (this.bitsLeft == 0) {
                try {
                    this.currentByte = this.bitStream.read();
                } catch (Exception e) { /* 忽略读取错误 */ }
                this.bitsLeft = 8;
            }
            int bitsToRead = Math.min(bitOffset, this.bitsLeft);
            this.bitsLeft -= bitsToRead;
            // The shift brings the wanted bits to the bottom, and the mask ~(-1 << n) keeps n of
            // them. After 3 bits of 0xB4 are taken, bitsLeft is 5, and 0xB4 >> 5 & 7 = 5.
            int extractedBits = this.currentByte >> this.bitsLeft & ~(-1 << bitsToRead);
            bitOffset -= bitsToRead;
            result |= extractedBits << bitOffset;
        }
        return result;
    }

    /** 读取有符号的 bitCount 位整数（先读 bitCount 位，再做符号扩展） */
    public final int readSignedBits(int bitCount) {
        // The left shift places the field's top bit in bit 31, and the arithmetic right shift
        // copies it back down. A 17-bit 0x1FFFF becomes -1, while 0x0FFFF stays 65535.
        return this.readBits(bitCount) << 32 - bitCount >> 32 - bitCount;
    }

    /** 读取 1 位标志位，返回 true/false */
    public final boolean readFlag() {
        return this.readBits(1) == 1;
    }

    /** 解码头钩子：子类可重写以读取关卡头信息 */
    public void onHeader(int layerTag) {}

    /**
     * 图层配置钩子：子类可重写以读取图层配置参数。
     * @param layerTag   图层标签
     * @param maxTileId  最大瓦片 ID
     * @param startTile  起始瓦片 ID（17 位有符号数）
     * @param fillId1    填充 ID 1
     * @param fillId2    填充 ID 2
     * @param extraMask  额外掩码，未给出时为 -1
     * @param count      瓦片总数
     */
    public void onSetupLayer(int layerTag, int maxTileId, int startTile, int fillId1, int fillId2,
                             int extraMask, int count) {}

    /** 设置瓦片钩子：子类可重写以处理每个瓦片的配置。参数为 extraMask 和瓦片值编码 */
    public void setTile(int extraMask, int tileValue) {}

    /** 地图尺寸钩子：子类可重写以接收地图宽高信息 */
    public void onMapSize(int mapWidth, int mapHeight) {}

    /** 单元格钩子：子类可重写以处理每个地图单元格的数据。参数为坐标和瓦片值 */
    public void setCell(int gridX, int gridY, int tileVal) {}

    /** 图层开始钩子：子类可重写以处理图层的初始化 */
    public void onLayerBegin(int layerTag, int count) {}

    /** 放置精灵钩子：子类可重写以处理图层中每个物体的位置 */
    public void placeSprite(int layerTag, int posX, int posY) {}

    /**
     * 提交缓冲区——交换读写缓冲。
     * <ul>
     *   <li>先处理软键与其他键同时按下的情况 (updateSoftKeys)</li>
     *   <li>交换 keyState[] ↔ keyStatePrev[]（读写分离双缓冲）</li>
     *   <li>新的 keyStatePrev[] 只保留按住标志 (0x40)</li>
     *   <li>keyState[] 中计数非零的键置按住标志 (0x40)</li>
     *   <li>所有脏标记置 1</li>
     * </ul>
     */
    public void commitKeys() {
        // Everything runs under bufferLock, so a key callback cannot write between the soft-key
        // check and the swap.
        synchronized (this.bufferLock) {
            // Soft-key cleanup acts on the write buffer before that buffer becomes readable.
            this.updateSoftKeys();
            byte[] temp = this.keyState;
            this.keyState = this.keyStatePrev;
            this.keyStatePrev = temp;
            for (int i = 0; i < 64; ++i) {
                // Taken from keyState before the held flag is added below, so the new write buffer
                // keeps 0x40 only for keys pressed and not yet released, with the count reset to
                // 0.
                this.keyStatePrev[i] = (byte)(this.keyState[i] & 64);
                // A tap within one frame writes 0x41 and then 0x81. After the swap keyState is
                // 0x81, and the non-zero count sets 0x40, so isKeyDown is true for this frame.
                // Meanwhile the new write buffer gets 0x81 & 0x40 = 0.
                if ((this.keyState[i] & 63) != 0) {
                    this.keyState[i] |= 64;
                }
            }
            // lastAnyKeyDown reports whether any press arrived during the frame just committed.
            this.lastAnyKeyDown = this.anyKeyDown;
            this.anyKeyDown = false;
            this.dirtyMarkA = 1;
            this.dirtyMarkB = 1;
            this.dirtyMarkC = 1;
            this.initInput();
        }
    }

    /**
     * 清除所有键盘状态缓冲区。
     * <ul>
     *   <li>已按住的键 → 在 keyStatePrev[] 中设为释放 (0x80)</li>
     *   <li>未按住的键 → 在 keyStatePrev[] 中清零</li>
     *   <li>keyState[] 全部清零，anyKeyDown / lastAnyKeyDown 清除</li>
     * </ul>
     */
    public void clearKeys() {
        synchronized (this.bufferLock) {
            // Starts at 1, since slot 0 is never mapped and checkKeyIndex rejects it.
            for (int i = 1; i < 64; ++i) {
                if ((this.keyState[i] & 64) != 0) {
                    // 0x80 without 0x40 makes a later keyReleased for this key do nothing, and the
                    // next commit reads the slot as not down.
                    this.keyStatePrev[i] = -128; // 0x80：标记为已释放
                } else {
                    this.keyStatePrev[i] = 0;
                }
                this.keyState[i] = 0;
            }
            this.anyKeyDown = false;
            this.lastAnyKeyDown = false;
            this.dirtyMarkA = 1;
            this.dirtyMarkB = 1;
            this.dirtyMarkC = 1;
        }
    }

    /**
     * Reads the committed buffer, so the result changes only at commitKeys. It is true while a key
     * is held, and also for the frame of a tap that was already released.
     */
    public boolean isKeyDown(byte keyCode) {
        return this.testKeyBit(keyCode, (byte)64);
    }

    public boolean wasAnyKeyPressed() {
        return this.lastAnyKeyDown;
    }

    /**
     * Slot 0 and anything outside 1..63 become -1, for which getKeyBits reports 0, so invalid
     * slots read as not pressed.
     */
    private int checkKeyIndex(int keyIndex) {
        if (keyIndex == 0 || keyIndex >= 64 || keyIndex < 0) {
            keyIndex = -1;
        }
        return keyIndex;
    }

    private boolean testKeyBit(byte keyCode, byte bitMask) {
        return (this.getKeyBits(keyCode) & bitMask) != 0;
    }

    /**
     * keyCode here is a slot index into keyState, not a device key code.
     */
    private byte getKeyBits(byte keyCode) {
        int index = this.checkKeyIndex(keyCode);
        byte keyBits = 0;
        if (index >= 0) {
            keyBits = this.keyState[index];
        }
        return keyBits;
    }

    /**
     * FullCanvas 按键按下回调，经 mapKey() 映射后记录按键状态。
     */
    protected void keyPressed(int keyCode) {
        // mapKey returns its argument unchanged, so the device code goes straight to setKeyState.
        keyCode = mapKey(keyCode);
        this.setKeyState(keyCode, true);
        super.keyPressed(keyCode);
    }

    /**
     * FullCanvas 按键释放回调，经 mapKey() 映射后记录按键状态。
     */
    protected void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        this.setKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }

    /**
     * FullCanvas 按键重复回调，仅转交父类。
     */
    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * 按键状态写入——遍历 keyMap 表，更新所有映射到该键值的按键单元。
     * 键值为 0 时忽略；按下时，已处于按住状态的单元不再更新。
     */
    private void setKeyState(int keyCode, boolean isDown) {
        if (keyCode == 0) { return; }
        synchronized (this.bufferLock) {
            if (isDown) {
                this.anyKeyDown = true;
            }
            // A device code mapped to several slots updates every matching slot.
            for (int scanIdx = 1; scanIdx < 64; ++scanIdx) {
                if (keyMap[scanIdx] != keyCode) { continue; }
                // A press for a slot already held in the write buffer is ignored, so the count
                // grows only for presses separated by releases.
                if (isDown && (this.keyStatePrev[scanIdx] & 64) != 0) { continue; }
                this.updateKeyCell(scanIdx, isDown);
            }
        }
    }

    /**
     * 单个按键单元的状态更新——按下时计数加一（最多 63）并置按住标志 (0x40)；
     * 松开时若处于按住状态则置释放标志 (0x80)。
     */
    private void updateKeyCell(int keyIndex, boolean isDown) {
        // Keeps the count but drops both flags before the cell is rewritten.
        byte keyVal = (byte)(this.keyStatePrev[keyIndex] & 63);
        if (isDown) {
            // The count stops at 63, so it never spills into the flag bits.
            if (keyVal < 63) { keyVal++; }
            this.keyStatePrev[keyIndex] = (byte)(64 | keyVal);
            this.anyKeyDown = true;
            return;
        }
        if ((this.keyStatePrev[keyIndex] & 64) != 0) {
            // -128 | keyVal sets the release flag, clears the held flag and keeps the count, so a
            // key pressed twice and then released reads 0x82.
            this.keyStatePrev[keyIndex] = (byte)(-128 | keyVal);
        }
    }

    /** 键值映射——当前直接返回原键值 */
    private int mapKey(int keyCode) {
        return keyCode;
    }

    /**
     * 软键 (左软键 = 27, 右软键 = 29) 清除管理。
     * <p>当有 27/28/29 以外的键处于按住状态时，清除两个软键单元中
     * 有计数的状态（无论是否带释放标志），并记录未带释放标志时是否清除过。
     */
    private void updateSoftKeys() {
        boolean anotherKeyDown = false;
        int k = 1;
        while (k < 64) {
            if ((this.keyStatePrev[k] & 64) != 0
             && k != 27 && k != 28 && k != 29) {
                anotherKeyDown = true;
                break;
            }
            ++k;
        }
        boolean leftDown = false;
        boolean rightDown = false;
        if (anotherKeyDown) {
            // On the sign-extended byte, & ~0x7f is non-zero exactly when the release flag 0x80 is
            // set. This pass therefore clears a soft key that was counted this frame and is still
            // held.
            if ((this.keyStatePrev[27] & 63) != 0
             && (this.keyStatePrev[27] & ~0x7f) == 0) {
                this.keyStatePrev[27] = 0;
                leftDown = true;
            }
            if ((this.keyStatePrev[29] & 63) != 0
             && (this.keyStatePrev[29] & ~0x7f) == 0) {
                this.keyStatePrev[29] = 0;
                rightDown = true;
            }
        }
        if (this.leftSoftWasDown) {
            this.keyStatePrev[27] |= 0;
        }
        // Records whether each soft key was cleared by this commit, for the next call to see.
        this.leftSoftWasDown = leftDown;
        if (this.rightSoftWasDown) {
            this.keyStatePrev[29] |= 0;
        }
        this.rightSoftWasDown = rightDown;
        if (anotherKeyDown) {
            // The second pass clears soft keys that were both pressed and released within this
            // frame while another key is held.
            if ((this.keyStatePrev[27] & 63) != 0
             && (this.keyStatePrev[27] & ~0x7f) != 0) {
                this.keyStatePrev[27] = 0;
            }
            if ((this.keyStatePrev[29] & 63) != 0
             && (this.keyStatePrev[29] & ~0x7f) != 0) {
                this.keyStatePrev[29] = 0;
            }
        }
    }

    /** 提交按键后调用的空钩子 */
    private void initInput() {
    }

    /** 线程启动时调用一次的空钩子 */
    private void initAudio() {
    }

    /** 线程启动时调用一次的空钩子 */
    private void initResources() {
    }

    /** 视口设置后调用的空钩子 */
    private void initLayout() {
    }

    /** 生命周期状态 0/1/2 时调用的空钩子 */
    private void initTimers() {
    }

    /** 设置帧时间界限之一，与另一界限共同决定最小/最大帧时间 */
    public void setRequestedMax(int maxFrameMs) {
        this.requestedMax = maxFrameMs;
        this.recomputeFrameLimits();
    }

    /** 设置帧时间界限之一，与另一界限共同决定最小/最大帧时间 */
    public void setRequestedMin(int minFrameMs) {
        this.requestedMin = minFrameMs;
        this.recomputeFrameLimits();
    }

    /** 获取实际帧时间 (ms) */
    public int getFrameTime() {
        return this.frameTimeMs;
    }

    /* 帧时间限制重算——确保 0 ≤ minFrameMs ≤ maxFrameMs 且 maxFrameMs ≥ 1 */
    private void recomputeFrameLimits() {
        // Example: requestedMin 50 and requestedMax 20 give limits of 20..50; both at -5 give
        // 0..1, keeping maxFrameMs at least 1.
        this.minFrameMs = Math.min(this.requestedMin, this.requestedMax);
        this.minFrameMs = Math.max(this.minFrameMs, 0);
        this.maxFrameMs = Math.max(this.requestedMin, this.requestedMax);
        this.maxFrameMs = Math.max(this.maxFrameMs, 1);
    }

    /** 获取当前系统时间 (ms) */
    private long currentTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * 帧时间计算和帧率控制——每帧计算实际帧时间并补偿。
     * <ul>
     *   <li><b>resetTiming=true</b> → 帧时间取最小帧时间，偏差清零</li>
     *   <li><b>正常模式</b> → 实际流逝时间不足最小帧时间时，差值累加到 lagMs</li>
     *   <li><b>±250ms 上限</b> → 单帧调整量钳位在 ±250ms 范围内</li>
     *   <li><b>lagMs ±500 上限</b> → 当 lagMs > 40ms 时调用 sleepMs() 休眠补偿</li>
     *   <li>帧时间不超过最大帧时间</li>
     * </ul>
     */
    private void updateFrameTiming() {
        long now = this.currentTimeMs();
        // After a reset the first frame reports minFrameMs and the lag starts over, so time spent
        // hidden or paused is not counted as frame time.
        if (this.resetTiming) {
            this.resetTiming = false;
            this.frameTimeMs = this.minFrameMs;
            this.lagMs = 0;
        } else {
            int elapsed = (int)(now - this.lastFrameTime);
            int adjusted = elapsed;
            // Fast frames are reported as minFrameMs, and the shortfall becomes diff, which builds
            // up lag.
            if (elapsed < this.minFrameMs) {
                adjusted = this.minFrameMs;
            }
            // A clock that steps backwards counts as zero elapsed time, so diff becomes the full
            // minFrameMs.
            if (elapsed < 0) {
                elapsed = 0;
            }
            int diff = adjusted - elapsed;
            // These clamps keep one frame from moving the lag by more than 250, and the lag itself
            // within ±500.
            if (diff > 250) {
                diff = 250;
            } else if (diff < -250) {
                diff = -250;
            }
            this.lagMs += diff;
            if (this.lagMs > 500) {
                this.lagMs = 500;
            } else if (this.lagMs < -500) {
                this.lagMs = -500;
            }
            // Example with minFrameMs 10: lag 38 and a 4 ms frame give diff 6 and lag 44, which is
            // over 40. The lag becomes 48 and the thread sleeps 6 ms. If 11 ms have then passed
            // since the last frame, the lag drops to 37.
            if (this.lagMs > 40) {
                this.lagMs += elapsed;
                sleepMs(this.lagMs / 8);
                now = this.currentTimeMs();
                int measuredElapsed = Math.max((int)(now - this.lastFrameTime), 0);
                this.lagMs -= measuredElapsed;
            }
            // Long stalls are capped: with the default maxFrameMs of 100, a 300 ms frame reports
            // 100, so update() never sees a larger step.
            if (adjusted > this.maxFrameMs) {
                adjusted = this.maxFrameMs;
            }
            this.frameTimeMs = adjusted;
        }
        // After a compensating sleep, now is the time read after the sleep, so the sleep is not
        // counted again in the next frame's elapsed time.
        this.lastFrameTime = now;
    }

    private void onPreRender() {}
    private void onInit() {}

    /**
     * Canvas 绘制回调。
     * <ul>
     *   <li>画布未显示或 g 为 null → 设置 <tt>dirty</tt> 并返回</li>
     *   <li>主线程未请求绘制 → 直接返回</li>
     *   <li>视口小于屏幕 → 按需绘制黑边并平移坐标系</li>
     *   <li>裁剪到视口后调用 render()</li>
     * </ul>
     */
    public final void paint(Graphics g) {
        // Paints while hidden are dropped but mark dirty, so the bars are redrawn on the next
        // rendered frame.
        if (!this.isShown() || g == null) {
            this.dirty = true;
            return;
        }
        // Paints that arrive when run() has not set painting return without drawing, so render()
        // runs only on the engine's schedule.
        if (!this.painting) {
            return;
        }
        this.getScreenWidth();
        this.getScreenHeight();
        // Bars and translation apply only when the view size differs from the screen; otherwise
        // render() draws at the origin.
        boolean screenChanged = screenWidth != this.viewWidth || screenHeight != this.viewHeight;
        if (screenChanged) {
            if (this.repaintNeeded) {
                // The bottom bar is the rounded-up half of the spare height and the top bar,
                // offsetY, the rounded-down half: 21 spare pixels give 10 above and 11 below.
                int barH = screenHeight - this.viewHeight + 1 >>> 1;
                g.setColor(0xff000000);
                if (barH > 0) {
                    if (this.offsetY > 0) {
                        g.fillRect(0, 0, screenWidth, this.offsetY);
                    }
                    g.fillRect(0, screenHeight - barH, screenWidth, barH);
                }
                int barW = screenWidth - this.viewWidth + 1 >>> 1;
                if (barW > 0) {
                    if (this.offsetX > 0) {
                        g.fillRect(0, this.offsetY, this.offsetX, this.viewHeight);
                    }
                    g.fillRect(screenWidth - barW, this.offsetY, barW, this.viewHeight);
                }
            }
            // Moves the origin to the view's corner so that render() works in view coordinates.
            g.translate(this.offsetX, this.offsetY);
        }
        this.clipToView(g);
        this.render(g);
        // Clearing painting tells run()'s wait loop that the frame is done.
        this.painting = false;
    }

    /**
     * 设置渲染目标区域大小。传入 ≤ 0 时使用屏幕尺寸。
     * 计算视口相对屏幕的居中偏移量，然后调用 initLayout()。
     */
    public void setViewport(int width, int height) {
        // dirty makes the next frame repaint the bars around the new viewport.
        this.dirty = true;
        // Stored before defaults are substituted, so -1 is kept and later screen switches still
        // resolve to the full screen.
        this.requestedWidth = width;
        this.requestedHeight = height;
        int screenW = this.getScreenWidth();
        int screenH = this.getScreenHeight();
        if (width <= 0) { width = screenW; }
        if (height <= 0) { height = screenH; }
        this.viewWidth = width;
        this.viewHeight = height;
        this.offsetX = screenW - width;
        this.offsetY = screenH - height;
        // A negative offset (view larger than screen) gets +1 before halving, so both signs round
        // toward zero: spare 21 gives 10, and spare -21 gives -10.
        if (this.offsetX < 0) { this.offsetX++; }
        if (this.offsetY < 0) { this.offsetY++; }
        this.offsetX >>= 1;
        this.offsetY >>= 1;
        this.initLayout();
    }

    public void clipToView(Graphics g) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getViewWidth() { return this.viewWidth; }
    public int getViewHeight() { return this.viewHeight; }

    /** 请求重绘——设置 dirty 标志，下一帧绘制黑边 */
    public void requestRepaint() {
        this.dirty = true;
    }

    /** 画布尺寸改变回调——请求重绘 + 标记大小变化 */
    protected void sizeChanged(int w, int h) {
        this.requestRepaint();
        this.sizeDirty = true;
    }

    /** 检测屏幕尺寸变化——若有变化，调用 onStateChange(4) */
    private void checkSizeChange() {
        if (this.sizeDirty) {
            // updateScreenSize already recomputes the viewport; onStateChange(4) lets subclasses
            // react, and the base implementation does nothing for 4.
            if (this.updateScreenSize()) {
                this.onStateChange(4);
            }
            // Cleared even when the size turned out unchanged, so the check runs once per
            // sizeChanged call.
            this.sizeDirty = false;
        }
    }

    /**
     * 屏幕尺寸自适应——依据 Canvas 实际尺寸在 320×240 与 240×320 之间切换。
     * <ul>
     *   <li>恰好是 320×240 → 按横屏处理，对调 keyMap 中两个软键的键值</li>
     *   <li>其他尺寸 → 按 240×320 竖屏处理，使用默认软键键值</li>
     * </ul>
     * @return true 若屏幕尺寸发生变化
     */
    private boolean updateScreenSize() {
        boolean changed;
        // Only exactly 320×240 counts as landscape; any other canvas size is treated as 240×320.
        if (this.getWidth() == 320 && this.getHeight() == 240) {
            changed = screenWidth != 320 || screenHeight != 240;
            if (changed) {
                screenWidth = 320;
                screenHeight = 240;
                // Landscape stores the two codes for slots 27 and 29 in the opposite order to
                // portrait.
                keyMap[27] = -7;
                keyMap[29] = -6;
            }
        } else {
            changed = screenWidth != 240 || screenHeight != 320;
            if (changed) {
                screenWidth = 240;
                screenHeight = 320;
                keyMap[27] = -6;
                keyMap[29] = -7;
            }
        }
        if (changed) {
            // Reapplies the last requested viewport to the new screen size.
            this.setViewport(this.requestedWidth, this.requestedHeight);
        }
        return changed;
    }

    /* 生命周期事件：3 表示退出（停止引擎并销毁 MIDlet）；0/1/2 重置重绘、计时与按键 */
    public void onStateChange(int state) {
        // The parameter shadows the static field, so GameBase.state is the engine state. This
        // check prevents a second shutdown and notifyDestroyed once the engine has exited.
        if (state == 3) {
            if (GameBase.state == 4) {
                return;
            }
            this.shutdownEngine();
            this.midlet.notifyDestroyed();
        }
        // Called with 0 at start-up, 1 on pause and 2 on resume; clearing keys stops a key held
        // across these changes from staying down.
        if (state == 0 || state == 1 || state == 2) {
            this.dirty = true;
            this.resetTiming = true;
            this.clearKeys();
            this.initTimers();
        }
    }

    private void shutdownEngine() {
        // State 4 ends run()'s loop at its next check and makes requestStateChange ignore later
        // requests. Clearing thread makes processStateRequests return.
        state = 4;
        thread = null;
        ResourceLoader2.releaseAll();
        if (this.taskManager != null) {
            this.taskManager.shutdown();
        }
    }

    /**
     * 画布隐藏/显示回调，转为状态请求 1/2。
     */
    public final void hideNotify()  { this.requestStateChange(1); }
    /**
     * started is set after the request; it is what releases the engine thread from its first wait
     * in run().
     */
    public final void showNotify()  { this.requestStateChange(2); started = true; }

    public void requestStateChange(int state) {
        if (GameBase.state == 4) { return; }
        if (state == 3) {
            this.onStateChange(state);
            return;
        }
        // Requests other than 1 and 2 are applied at once on the calling thread.
        if (state != 1 && state != 2) {
            this.onStateChange(state);
            return;
        }
        // Hide and show requests that arrive before run() sets state 3 are dropped; run() then
        // begins with onStateChange(0) instead.
        if (GameBase.state != 3) { return; }
        if (thread == null) {
            this.pendingStateChange = state;
            this.pauseTimestamp = System.currentTimeMillis();
        } else {
            // Locking on the thread object keeps the request and its timestamp paired with the
            // engine's check-and-clear in processStateRequests.
            synchronized (thread) {
                this.pendingStateChange = state;
                this.pauseTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Engine thread: process pending state change requests from hideNotify/showNotify.
     * Pauses first, then resumes once the canvas has been shown for at least 750 ms.
     */
    private void processStateRequests() {
        while (this.pendingStateChange != -1) {
            // Every request, hide or show, pauses first unless the engine is already paused, so a
            // show while running goes through a full pause and then a resume.
            if (this.lastState != 1) {
                if (this.taskManager != null) {
                    this.inEngineUpdate = true;
                    // inEngineUpdate is true only while pauseAll runs.
                    this.taskManager.pauseAll(-1);
                    this.inEngineUpdate = false;
                }

                // paused limits the saving of pendingFlag to the first pause of a series, so a
                // second hide before the resume completes does not overwrite resumeFlag with
                // false.
                if (!this.paused) {
                    this.paused = true;
                    this.resetFlags(false);
                    this.resumeFlag = this.pendingFlag;
                    this.pendingFlag = false;
                }

                this.onStateChange(1);
                this.lastState = 1;
            }

            // A local copy, because shutdown can set thread to null; returning here leaves any
            // request pending.
            Thread localThread = thread;
            if (localThread == null) { return; }

            synchronized (localThread) {
                // A hide needs nothing more once the engine is paused.
                if (this.pendingStateChange == 1) {
                    this.pendingStateChange = -1;
                }
            }

            // Wait until the canvas is shown
            while (this.pendingStateChange == 2 && !this.isShown()) {
                sleepMs(50);
            }

            // Wait 750ms delay before actually resuming
            while (this.pendingStateChange == 2 && this.isShown()) {
                long elapsed = System.currentTimeMillis() - this.pauseTimestamp;
                // The delay counts from the latest request, so each new show restarts it; the
                // thread polls every 250 ms.
                if ((int)elapsed < 750) {
                    sleepMs(250);
                    continue;
                }
                synchronized (localThread) {
                    // A hide that arrives during the wait replaces the request; continue then
                    // re-tests the loop condition, which exits and lets the outer loop pause
                    // again.
                    if (this.pendingStateChange != 2) { continue; }
                    this.pendingStateChange = -1;
                }
                // Setting waitAccum to 500 makes tickResumeTimer check readiness on the next
                // visible frame.
                this.waitingForResume = true;
                this.waitAccum = 500L;
                if (this.taskManager != null) {
                    this.taskManager.stopAll(-1);
                }
                this.onStateChange(2);
                this.lastState = 2;
            }
        }
    }

    /**
     * Delegates to requestPlatform.
     */
    public boolean platformRequest(String url) {
        return this.requestPlatform(url);
    }

    /**
     * Request a platform URL via midlet.platformRequest().
     *
     * <p>The task manager is notified first. If the platform requires the
     * MIDlet to exit, state 3 is requested. Returns false if the request throws.
     */
    public boolean requestPlatform(String url) {
        boolean success = true;
        if (this.taskManager != null) {
            this.taskManager.stopAll(-1);
        }
        try {
            // platformRequest returning true means the MIDlet must exit before the request can
            // run, so the engine shuts down through state 3.
            if (this.getMIDlet().platformRequest(url)) {
                this.requestStateChange(3);
            }
        } catch (Throwable e) {
            success = false;
        }
        return success;
    }

    private final void onBeforeLoop() {}

    /* 恢复等待——每累计 500ms 检查一次 taskManager，就绪后结束暂停并调用 onStateChange(5) */
    private final void tickResumeTimer() {
        if (this.waitingForResume
         && this.taskManager != null) {
            this.waitAccum += this.frameTimeMs;
            // Readiness is checked every 500 ms of reported frame time, for example every 50
            // frames at frameTimeMs 10; if not ready, the count restarts at 0.
            if (this.waitAccum >= 500L) {
                this.waitAccum = 0L;
                if (this.taskManager.isReady()) {
                    this.waitingForResume = false;
                    this.paused = false;
                    this.taskManager.stopAll(-1);
                    // Restoring pendingFlag and clearing paused completes the pause begun in
                    // processStateRequests; state 5 has no handling in the base class.
                    this.pendingFlag = this.resumeFlag;
                    this.onStateChange(5);
                }
            }
        }
    }

    /**
     * 判断上一帧是否有按键输入——<tt>wasAnyKeyPressed()</tt> 的别名。
     */
    public boolean hasKeyEvent() {
        return this.wasAnyKeyPressed();
    }

    /**
     * 游戏主线程入口。
     * <p><b>初始化顺序</b>：
     * <pre>
     * 1. 等待 showNotify() 触发 started 标志
     * 2. onStart()         — 钩子
     * 3. initResources()   — 钩子
     * 4. onInit()          — 钩子
     * 5. initAudio()       — 钩子
     * 6. updateScreenSize() — 确定物理分辨率
     * 7. state = 3，onStateChange(0)
     * </pre>
     *
     * <p><b>单次循环顺序</b>（每帧）：
     * <pre>
     * checkSizeChange()            — 检测屏幕尺寸变化
     * onLoop()                     — 钩子
     * onBeforeLoop()               — 钩子
     * processStateRequests()       — 处理暂停/恢复
     *   ↓ 画布可见时
     * updateFrameTiming()          — 帧率控制
     * tickResumeTimer()            — 恢复等待计时
     * onPreRender()                — 钩子
     * preFrame()                   — 钩子
     * update()                     — 子类逻辑更新
     * state == 4 ? return          — 退出检测
     * taskManager.run()
     * state == 4 ? return          — 再次检测
     * repaint() 并等待 paint() 完成（最多约 250ms）
     *   ↓ 画布不可见时
     * 休眠 100ms 并重置计时
     * </pre>
     */
    public final void run() {
        // Polls every 50 ms until showNotify sets started.
        while (!started) {
            sleepMs(50);
        }

        this.onStart();
        this.initResources();
        this.onInit();
        this.initAudio();

        // Clearing sizeDirty before measuring stops a sizeChanged call made before start-up from
        // triggering onStateChange(4) on the first frame.
        this.sizeDirty = false;
        this.updateScreenSize();
        // State 3 lets requestStateChange queue hide and show requests; onStateChange(0) resets
        // timing and keys before the first frame.
        state = 3;
        this.onStateChange(0);

        while (state != 4) {
            this.checkSizeChange();
            this.onLoop();
            this.onBeforeLoop();

            // Blocks here while paused, until a resume completes.
            this.processStateRequests();

            if (this.isShown()) {
                this.updateFrameTiming();
                this.tickResumeTimer();
                this.onPreRender();
                this.preFrame();
                this.update();

                // Check for exit
                if (state == 4) { return; }

                // The task manager runs after update() on each frame, and only while the canvas is
                // shown.
                if (this.taskManager != null && this.isShown()) {
                    this.beforeTaskRun();
                    this.taskManager.run();
                }

                // A fixed 20 ms sleep per frame, on top of the pacing in updateFrameTiming.
                sleepMs(20);

                // Check again for exit
                if (state == 4) { return; }

                // Request a paint and wait for it to finish
                if (this.isShown()) {
                    // A snapshot of dirty, so paint() draws the bars only when something asked for
                    // them since the last frame; requests made during the paint stay in dirty for
                    // the next frame.
                    this.repaintNeeded = this.dirty;
                    this.dirty = false;
                    // Set before repaint so that paint() accepts this call.
                    this.painting = true;

                    long paintWaitStart = System.currentTimeMillis();
                    do {
                        this.repaint();
                        this.serviceRepaints();

                        if (!this.painting) { break; }
                        // Gives up after 250 ms or once the canvas is hidden, and marks dirty so
                        // the next frame repaints the bars.
                        if ((int)(System.currentTimeMillis() - paintWaitStart) > 250
                         || !this.isShown()) {
                            this.dirty = true;
                            break;
                        }
                        Thread.yield();
                        if (!this.painting) { break; }
                        sleepMs(20);
                    } while (this.painting);

                    // Cleared so that a late paint callback returns without rendering.
                    this.painting = false;
                }
            } else {
                sleepMs(100);
                // resetTiming stops the first visible frame from counting the hidden time.
                this.resetTiming = true;
            }
            Thread.yield();
        }

        if (state == 4) {
            instance = null;
        }
    }

    private final void beforeTaskRun() {}

    /**
     * 构造引擎实例——初始化关键状态并立即启动线程。
     * <p>pendingStateChange = -1 表示无暂停/恢复请求。
     * 线程启动后在 run() 中等待 showNotify() 设置 started，再进入游戏逻辑。
     */
    public GameBase(MIDlet midlet) {
        // Frame-time limits default to 10..100 ms.
        this.frameTimeMs = 10;
        this.minFrameMs = this.frameTimeMs;
        this.maxFrameMs = 100;
        this.requestedMin = this.minFrameMs;
        this.requestedMax = this.maxFrameMs;
        this.requestedWidth = -1;
        this.requestedHeight = -1;
        // -1 means no hide or show request is pending.
        this.pendingStateChange = -1;
        this.waitingForResume = false;
        this.lastState = 2;

        this.startTime = System.currentTimeMillis();
        instance = this;

        this.midlet = midlet;
        state = 0;
        started = false;
        // The thread starts here but idles in run() until showNotify sets started.
        thread = new Thread(this);
        thread.start();

        this.recomputeFrameLimits();
        this.initCanvas();
        // Sets the screen size and soft-key slots from the canvas size; the viewport covers the
        // full screen because the requested size is -1.
        this.updateScreenSize();
    }

    private void initCanvas() {
    }

    static {
        maxKeyIndex = 63;
        tickStep = 1;
        // Slot 0 and any slot not listed keep 0, so they never match a key.
        int[] table = new int[64];
        table[1] = -1;
        table[2] = -3;
        table[3] = 35;
        table[4] = -8;
        table[5] = -4;
        table[6] = -2;
        table[7] = -12;
        table[8] = -5;
        table[9] = -10;
        table[10] = 42;
        // Slots 16 to 25 take the consecutive codes 48 to 57.
        for (int i = 0; i < 10; ++i) {
            table[16 + i] = 48 + i;
        }
        // Portrait order; updateScreenSize swaps these two codes in landscape.
        table[27] = -6;
        table[29] = -7;
        keyMap = table;
    }
}
