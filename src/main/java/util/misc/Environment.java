/*
 * Holds the current environment tag array that parked and scheduled image work records, and passes
 * cancellation by tag on to both users.
 */
package util.misc;

public class Environment {

	private static int[] environment;
	
	public static void setEnvironment(int[] _environment){
		environment = _environment;
	}
	
	public static int[] getEnvironment(){
		return environment;
	}
	
	/**
	 * The mask is a prefix: {3,7,2} matches {3,7} but not {3,8}; a null environment matches
	 * anything.
	 */
	public static boolean CheckEnvironment(int[] environment, int[] mask){
		if(environment == null){
			return true;
		}else if(mask == null){
			return false;
		}else if(environment.length < mask.length){
			return false;
		}
		
		for(int i = 0; i < mask.length; i++){
			if(environment[i] != mask[i]){
				return false;
			}
		}
		
		return true;
	}
	
	public static void Cancel(int[] environment){
		DiscreteManagerUtils.Cancel(environment);
		Calibrator.Cancel(environment);
	}
	
}
