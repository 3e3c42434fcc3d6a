package eu.dorvafen.blutagcontrol.format;

/** posted by background jobs to signal a change of their state
 */

public class CompletionEvent
{

    /**
     * Carries no data. Its arrival alone is the signal.
     */
    public CompletionEvent()
    {
    }
}
