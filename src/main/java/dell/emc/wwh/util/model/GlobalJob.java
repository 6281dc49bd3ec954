package dell.emc.wwh.util.model;

import java.io.Serializable;

/**
 * Marker interface for global jobs; shares the {@link LocalJob} contract
 *
 **/
public interface GlobalJob extends Serializable, LocalJob {

}
