/*
 * Turns a map from option name to its description and type into commons-cli Options, where every
 * option requires an argument value.
 */
package dell.emc.wwh.library.utils;

import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ArgumentsParser {
	
	public Options createOptions(Map<String, Map<String, String>> jobArguments) {
        Options options = new Options();
        Option option;
        for(Map.Entry<String, Map<String, String>> entry: jobArguments.entrySet()){
        	// The map key becomes the short option name, so it is written as -key on the command
        	// line.
        	option = new Option(entry.getKey(), true, entry.getValue().get("description"));
        	option.setType(entry.getValue().get("type"));
            options.addOption(option);
        }
        return options;
    }
}
