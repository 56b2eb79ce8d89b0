/*
 * Loads a binary script from a resource, either whole or as one indexed chunk, into a tree of
 * ScriptNode objects and steps through its top-level nodes against a ScriptContext. load reads a
 * header byte and a count, then one type byte per node, and readNode turns each node's operands
 * into a "%#%"-joined data string, recursing for type 5 and 7 nodes whose children run until a
 * type readNode does not know. The expected order is construct, load, reset, then repeated execute
 * calls; cursor keeps the position between those calls.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ScriptParser {
    /**
     * Top-level nodes in file order; null until load reaches the node count.
     */
    public Vector nodes;
    private String resourceName;
    /**
     * Negative means the whole resource is the script; otherwise the index of the chunk to cut out
     * of it.
     */
    private int chunkIndex;
    private ScriptContext context;
    /**
     * Index of the next top-level node that execute evaluates; kept between calls and cleared by
     * reset.
     */
    private int cursor;
    /**
     * Four-byte scratch array shared by every readResourceChunk call; each read overwrites it.
     */
    private static byte[] readBuffer;
    
    /**
     * Only stores its arguments; nothing is read until load.
     */
    public ScriptParser(String resource, int chunk, ScriptContext ctx) {
        this.nodes = null;
        this.resourceName = resource;
        this.chunkIndex = chunk;
        this.context = ctx;
    }
    
    public boolean load() {
        DataInputStream reader = null;
        byte[] chunkData = null;
        // A true result from GameCanvas.verifyChecksum12 makes load fail before any resource is
        // opened.
        if (GameCanvas.verifyChecksum12()) {
            return false;
        }
        if (this.chunkIndex < 0) {
            reader = new DataInputStream(GameCanvas.getResourceStream(this.getClass(), this.resourceName));
        }
        else {
            chunkData = readResourceChunk(this.resourceName, this.chunkIndex);
            // A null or empty chunk counts as a failed load; this includes the last entry of the
            // offset table, whose size is never set and stays 0.
            if (chunkData == null || chunkData.length == 0) {
                return false;
            }
            reader = new DataInputStream(new ByteArrayInputStream(chunkData));
        }
        // nodeType is kept outside the try so the error message can show the last type read.
        int nodeType = -1;
        try {
            // The first byte is skipped, and the following big-endian short only sizes the Vector;
            // parsing runs until the stream has no bytes left, not until that many nodes are read.
            reader.readByte();
            final int size = reader.readShort();
            this.nodes = new Vector(size);
            while (reader.available() > 0) {
                nodeType = reader.readByte();
                final ScriptNode node = this.readNode(nodeType, reader);
                this.nodes.addElement(node);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error: script's type is " + nodeType);
        }
        finally {
            try {
                reader.close();
            }
            catch (Exception closeEx) {
            }
        }
        return true;
    }
    
    /**
     * Rewinds the top-level cursor and each node's own progress, and reports whether there is
     * anything to execute.
     */
    public boolean reset() {
        this.cursor = 0;
        if (this.nodes != null) {
            for (int i = 0, limit = this.nodes.size(); i < limit; ++i) {
                final ScriptNode node = (ScriptNode)this.nodes.elementAt(i);
                node.reset();
            }
        }
        return this.nodes != null && this.nodes.size() > 0;
    }
    
    // Reads one node; unknown types yield null, which also ends a child list.
    protected ScriptNode readNode(int type, final DataInputStream reader) throws Exception {
        final StringBuffer buffer = new StringBuffer();
        ScriptNode node = null;
        switch (type) {
            // Types 0, 2 and 33 share a tail of a count byte and that many byte triples; short 7,
            // string "hp", count 1 and bytes 1, 2, 3 become "7%#%hp%#%1%#%1%#%2%#%3%#%".
            case 0: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(this.readString(reader));
                buffer.append("%#%");
                final byte count1 = reader.readByte();
                buffer.append(count1);
                buffer.append("%#%");
                for (int j = 0; j < count1; ++j) {
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                }
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 1: {
                // No trailing separator; getField reads this single field to the end of data.
                buffer.append(reader.readShort());
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 2: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(this.readString(reader));
                buffer.append("%#%");
                final byte count1 = reader.readByte();
                buffer.append(count1);
                buffer.append("%#%");
                for (int j = 0; j < count1; ++j) {
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                }
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 3: {
                buffer.append(reader.readShort());
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 23: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 4: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            // The data is the condition that SequenceNode.checkCondition reads: a name string, an
            // operator byte and a four-byte threshold; the child nodes follow directly in the
            // stream.
            case 5: {
                buffer.append(this.readString(reader));
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                buffer.append(reader.readInt());
                node = new SequenceNode(type, buffer.toString());
                final SequenceNode sequenceNode = (SequenceNode)node;
                ScriptNode child;
                // Each child begins with its own type byte, and a child may itself be a sequence
                // or a group.
                while ((child = this.readNode(reader.readByte(), reader)) != null) {
                    sequenceNode.addChild(child);
                }
                break;
            }
            case 7: {
                // A group has no operands of its own, only its child list.
                node = new GroupNode(type, "");
                final GroupNode groupNode = (GroupNode)node;
                ScriptNode child;
                while ((child = this.readNode(reader.readByte(), reader)) != null) {
                    groupNode.addChild(child);
                }
                break;
            }
            case 9: {
                buffer.append(this.readString(reader));
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 10: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 12: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 13: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 14: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 15: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 16: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 17: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 18: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readByte());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 19: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 25: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 20: {
                // Nothing is read from the stream for this type; the constant 1 gives CommandNode
                // a field to parse.
                buffer.append(1);
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 32: {
                // Types 31 and 32 consume no bytes and carry empty data.
                node = new CommandNode(type, "");
                break;
            }
            case 31: {
                node = new CommandNode(type, "");
                break;
            }
            case 21: {
                // Thirteen shorts: the first is the openMenu kind and the other twelve its values.
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 24: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                buffer.append("%#%");
                buffer.append(reader.readShort());
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 33: {
                buffer.append(this.readString(reader));
                buffer.append("%#%");
                final byte count1 = reader.readByte();
                buffer.append(count1);
                buffer.append("%#%");
                for (int j = 0; j < count1; ++j) {
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                    buffer.append(reader.readByte());
                    buffer.append("%#%");
                }
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 27: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 28: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 30: {
                buffer.append(reader.readShort());
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 29: {
                buffer.append(this.readString(reader));
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
            case 26: {
                // No bytes are read; the data is just one separator.
                buffer.append("%#%");
                node = new CommandNode(type, buffer.toString());
                break;
            }
        }
        return node;
    }
    
    private String readString(final DataInputStream reader) throws IOException {
        // The length is a big-endian signed short, so the longest string is 32767 bytes; a
        // negative length makes the allocation throw, which load catches.
        final byte[] bytes = new byte[reader.readShort()];
        reader.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
    
    /**
     * One pass evaluates top-level nodes from cursor onward and stops at the first one that
     * returns false and is not complete, so that node is tried again on the next call. It returns
     * true once cursor has passed every node, and needs load to have filled nodes first.
     */
    public boolean execute() {
        for (int i = this.cursor, limit = this.nodes.size(); i < limit; ++i) {
            final ScriptNode node = (ScriptNode)this.nodes.elementAt(i);
            // isComplete is true only for a SequenceNode whose cursor reached its child count.
            if (!node.evaluate(this.context) && !node.isComplete(this.context)) {
                break;
            }
            // A completed node jumps the script to its last node.
            if (node.isComplete(this.context)) {
                this.cursor = limit - 1;
                // This comparison is always true, so a jump always reports the script as finished;
                // with five nodes, a complete node at index 1 sets cursor to 4 and the next call
                // starts at that last node.
                return this.cursor >= limit - 1;
            }
            ++this.cursor;
        }
        return this.cursor >= this.nodes.size();
    }
    
    // Little-endian; the most significant byte keeps its sign.
    private static int readBytesAsInt(final byte[] bytes, final int offset, final int len) {
        int result = 0;
        // Bytes are combined from the highest offset down; {0x10, 0x27, 0, 0} gives 0x2710 =
        // 10000, and four 0xFF bytes give -1 because the top byte is sign-extended while the lower
        // ones are masked with 0xFF.
        for (int i = len - 1; i >= 0; --i) {
            int v = 0;
            result <<= 8;
            if (i == len - 1) {
                v = bytes[i + offset];
            }
            else {
                v = (bytes[i + offset] & 0xFF);
            }
            result |= v;
        }
        return result;
    }
    
    // The resource starts with an entry count and a table of offsets, followed by the chunk data.
    private static byte[] readResourceChunk(final String resource, final int chunk) {
        int offset = 0;
        int size = 0;
        InputStream stream = null;
        try {
            stream = resource.getClass().getResourceAsStream(resource);
            // The first four bytes are the entry count, little-endian, unlike the big-endian
            // values that load reads.
            new DataInputStream(stream).readFully(ScriptParser.readBuffer);
            final int count = readBytesAsInt(ScriptParser.readBuffer, 0, 4);
            // Every entry is read, even after the wanted one, so the stream ends at the start of
            // the chunk data; offsets are counted from there.
            for (int index = 0; index < count; ++index) {
                new DataInputStream(stream).readFully(ScriptParser.readBuffer);
                final int value = readBytesAsInt(ScriptParser.readBuffer, 0, 4);
                if (index == chunk) {
                    offset = value;
                }
                // A chunk's size is the next entry minus its own; with offsets 0, 40 and 90, chunk
                // 1 gets offset 40 and size 50.
                if (index == chunk + 1) {
                    size = value - offset;
                }
            }
            // skip may move fewer bytes than asked, or none, so the loop repeats, reads a single
            // byte when skip makes no progress, and fails at end of stream.
            for (long left = offset; left > 0; ) {
                long skipped = stream.skip(left);
                if (skipped <= 0) {
                    if (stream.read() < 0) {
                        throw new IOException("Unexpected end of resource");
                    }
                    skipped = 1;
                }
                left -= skipped;
            }
            final byte[] result = new byte[size];
            new DataInputStream(stream).readFully(result);
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException closeEx) {
                }
            }
        }
    }
    
    static {
        // Allocated once for the class; its length of 4 sets how many bytes each readFully into it
        // reads.
        ScriptParser.readBuffer = new byte[4];
    }
}
