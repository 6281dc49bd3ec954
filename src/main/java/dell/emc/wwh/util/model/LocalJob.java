package dell.emc.wwh.util.model;

import java.io.Serializable;
import java.util.stream.Stream;

/**
 * An interface with the main steps of computing logic
 *
 */
public interface LocalJob extends Serializable {
    /**
     * Logic that's needed to be executed
     *
     * @param data           data that is on local node
     * @param prevResult     custom parameter in case additional logic depends on previous iteration
     * @param currentStepNum a number of current step
     * @return Custom {@link ComputationResult}
     */
    ComputationResult execute(Stream<String> data, String prevResult, int currentStepNum);
}
