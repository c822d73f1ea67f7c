package cn.com.icardpay.core.msg;

/**
 * Stands in for the message SDK's terminal command: the command bytes and the tip shown while
 * it runs. A finished one marks the end of the commands of a message.
 */
public class MetaCommand {

    private final byte[] mTip;
    private final byte[] mCommand;
    private final boolean mFinished;

    public MetaCommand() {
        this(new byte[0], new byte[0], true);
    }

    MetaCommand(byte[] tip, byte[] command, boolean finished) {
        mTip = tip;
        mCommand = command;
        mFinished = finished;
    }

    public byte[] getTip() {
        return mTip;
    }

    public byte[] getCommand() {
        return mCommand;
    }

    public boolean isFinished() {
        return mFinished;
    }
}
