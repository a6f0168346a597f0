package kd.hr.brm.formplugin.web.copybos;

import java.util.Collection;

/**
 *<p> 业务通用判断类<br>
 ***/
class BuildHelper {
	/**
	 *[是否可添加]<br>
	 *@param clsSet    类集合
	 *@param cls    class
	 *@return    is true or false;
	 */
	public static boolean isAssignableFrom(Collection<Class<?>> clsSet,Class<?> cls){
		// A class counts when it equals or is a subtype of any set entry; a null or empty set
		// matches nothing.
		if(clsSet==null||clsSet.isEmpty()){
			return false;
		}
		for(Class<?> item:clsSet){	
			if(item.equals(cls)||item.isAssignableFrom(cls)){
				return true;
			}
		}
		return false;
	}
}
