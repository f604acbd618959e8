// Stand-in for the measurement vendor's IOL SDK (de.daltalix.lib), which can't be had: a view event with its type and path.
package de.daltalix.lib;

public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared
    }

    public final IOLViewEventType type;
    public final String category;
    public final String comment;

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        this.type = type;
        this.category = category;
        this.comment = comment;
    }
}
