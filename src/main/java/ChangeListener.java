/**
 * Told when the selection of a choice panel changed.
 */
interface ChangeListener{
    /**
     * For a jump panel, the listener is the page the panel sits on.
     */
    void onChange(ChoicePanel panel, int reason);
}
