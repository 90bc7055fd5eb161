/**
 * Declares sound operations: enabling, binding a resource to a slot with loop settings, and
 * per-channel position and volume.
 */
public interface SoundControl {
	public abstract void setEnabled(boolean enabled);
	public abstract void setRegion(int slot, int resourceId, int loops, int count);
	public abstract void setPosition(int channel, int offset);
	public abstract void setLoop(int count);
	public abstract void setChannelVolume(int channel, int volume);
}
