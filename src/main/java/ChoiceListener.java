/**
 * Told which row of a list was chosen.
 */
interface ChoiceListener{
    /**
     * index and data both describe the single row that was chosen.
     */
    void onChoice(int index, Object data);
}
