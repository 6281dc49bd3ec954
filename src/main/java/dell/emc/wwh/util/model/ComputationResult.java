package dell.emc.wwh.util.model;

import java.io.Serializable;

/**
 * The result of one step of a {@link LocalJob} or {@link GlobalJob}
 *
 */
public class ComputationResult implements Serializable {
    private final String result;
    private final boolean finished;

    /**
     * @param result   the computed value
     * @param finished whether no further step is needed
     */
    public ComputationResult(String result, boolean finished) {
        this.result = result;
        this.finished = finished;
    }

    public String getResult() {
        return result;
    }

    public boolean isFinished() {
        return finished;
    }
}
