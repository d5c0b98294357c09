/*
 * Change callback that forwards each index and value change to its SliderHost through the host's
 * static dispatchChange.
 */
package unnamed;

public final class SliderEventForwarder extends ChangeCallback {

    public final SliderHost owner;

    public SliderEventForwarder(SliderHost host) {
        super(host);
        this.owner = host;
    }

    @Override
    public final void onChange(int index, float value) {
        SliderHost.dispatchChange(this.owner, index, value);
    }
}
