/*
 * Executes one leaf command of a loaded script. ScriptParser.readNode builds the node's data as
 * fields joined by "%#%", and evaluate picks a ScriptContext call by type, converts the fields
 * that call needs with Integer.parseInt through getField, and returns the call's result. That
 * result is the command's completion flag: ScriptParser.execute and SequenceNode stop on false and
 * evaluate the same node again on their next call, while GroupNode counts it toward its all-true
 * test. A type with no case here returns false.
 */
package com.obvilio.s2nparser;

public class CommandNode extends ScriptNode {
    private long value;

    public CommandNode(int type, String data) {
        this.type = type;
        this.data = data;
        this.value = -1L;
    }

    @Override
    public boolean evaluate(ScriptContext ctx) {
        int arg0 = 0;
        int arg1 = 0;
        int arg2 = 0;
        boolean result = false;

        // Each case reads fields in the order readNode wrote them; for example type 13 stored as
        // "4%#%120%#%-8%#%" gives actor 4, x 120 and y -8.
        switch (this.type) {
            case 0: {
                arg0 = Integer.parseInt(this.getField(0));
                // Field 0 is the stored short and field 1 the string; the count and byte triples
                // that readNode appended come after these.
                result = ctx.compareVariable(this.getField(1), arg0);
                if (result) {
                    // markDone is reached only on a true result; a false result leaves the node
                    // for its caller to retry.
                    ctx.markDone();
                }
                break;
            }
            case 1: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.hasEvent();
                break;
            }
            case 2: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.showMessage(this.getField(1), arg0);
                if (result) {
                    ctx.markDone();
                }
                break;
            }
            case 3: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.pageText(arg0);
                break;
            }
            case 4: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                final int arg3 = Integer.parseInt(this.getField(3));
                // readNode stores two shorts and then two bytes for this type; fields 0 to 2 go to
                // setPlayerPose.
                result = ctx.setPlayerPose(arg0, arg1, arg2);
                break;
            }
            case 9: {
                // Field 0 holds the text as decoded by readString; the byte stored after it is
                // field 1.
                result = ctx.showText(this.getField(0));
                break;
            }
            case 10: {
                // No field is parsed here, although readNode consumed one short for this type.
                result = ctx.toggleHidden();
                break;
            }
            case 12: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                final int arg3 = Integer.parseInt(this.getField(3));
                final int arg4 = Integer.parseInt(this.getField(4));
                // The five fields are in wire order short, short, byte, short, byte; the last has
                // no trailing separator, so getField returns it by reading to the end of data.
                result = ctx.placeActorAtViewEdge(arg0, arg1, arg2, arg3, arg4);
                break;
            }
            case 13: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                result = ctx.setActorVelocity(arg0, arg1, arg2);
                break;
            }
            case 14: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                result = ctx.isOffView(arg0, arg1, arg2);
                break;
            }
            case 15: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                result = ctx.moveActorTo(arg0, arg1, arg2);
                break;
            }
            case 16: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                result = ctx.setActorFrame(arg0, arg1, arg2);
                break;
            }
            case 17: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.waitCalls(arg0);
                break;
            }
            case 18: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                final int arg3 = Integer.parseInt(this.getField(3));
                final int arg4 = Integer.parseInt(this.getField(4));
                // Wire order is three shorts, a byte, then a short, each passed in the same order.
                result = ctx.spawnPendingActor(arg0, arg1, arg2, arg3, arg4);
                break;
            }
            case 19: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.startUnit(arg0);
                break;
            }
            case 20: {
                arg0 = Integer.parseInt(this.getField(0));
                // Field 0 is always "1", which readNode writes without reading the stream;
                // startPendingActor takes no argument.
                result = ctx.startPendingActor();
                break;
            }
            case 21: {
                arg0 = Integer.parseInt(this.getField(0));
                // Type 21 stores thirteen shorts: field 0 becomes the first openMenu argument and
                // fields 1 to 12 fill this array in order.
                final int[] values = new int[12];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = Integer.parseInt(this.getField(1 + i));
                }
                result = ctx.openMenu(arg0, values);
                break;
            }
            case 23: {
                arg0 = Integer.parseInt(this.getField(0));
                // The data ends with a separator, so getField(0) stops at it and returns only the
                // number, e.g. "5%#%" gives "5".
                result = ctx.startLevel(arg0);
                break;
            }
            case 24: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                arg2 = Integer.parseInt(this.getField(2));
                final int arg3 = Integer.parseInt(this.getField(3));
                final int arg4 = Integer.parseInt(this.getField(4));
                result = ctx.runCommand(arg0, arg1, arg2, arg3, arg4);
                break;
            }
            case 25: {
                arg0 = Integer.parseInt(this.getField(0));
                arg1 = Integer.parseInt(this.getField(1));
                result = ctx.acceptTask(arg0, arg1);
                break;
            }
            case 26: {
                // The data is only a separator, so nothing is parsed.
                result = ctx.completeQuest();
                break;
            }
            case 27: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.checkCount(arg0);
                break;
            }
            case 28: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.updateQuests(arg0);
                break;
            }
            case 29: {
                result = ctx.showNotice(this.getField(0));
                break;
            }
            case 30: {
                arg0 = Integer.parseInt(this.getField(0));
                result = ctx.focusActor(arg0);
                break;
            }
            case 31: {
                result = ctx.stopCamera();
                break;
            }
            case 32: {
                result = ctx.markViewClean();
                break;
            }
            case 33: {
                // Only the label string is passed; as with types 0 and 2, the data also carries a
                // count and byte triples after it.
                result = ctx.checkLabel(this.getField(0));
                break;
            }
        }

        return result;
    }
}
