/*
 * Holds references to the front panel and to each country set object so they can be torn down
 * together. call_dispose calls dispose and then clear on every non-null one. release drops the
 * references without disposing them.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import garlato.playandlearn.littletraveller.AfricaSet.Africa;
import garlato.playandlearn.littletraveller.ChinaSet.China;
import garlato.playandlearn.littletraveller.EgyptSet.Egypt;
import garlato.playandlearn.littletraveller.EnglandSet.England;
import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.ItalianSet.Italy;
import garlato.playandlearn.littletraveller.JapanSet.Japan;
import garlato.playandlearn.littletraveller.LatinSet.Latin;
import garlato.playandlearn.littletraveller.RussiaSet.Russia;

public class ItemsReference {
	public FrontPanel front_panel = null;
	
	public Africa africa = null;
	public Japan japan = null;
	public China china = null;
	public Egypt egypt = null;
	public England england = null;
	public Italy italy = null;
	public Latin latin = null;
	public Russia russia = null;
	
	public void call_dispose() {
		// One try covers every call, so an exception stops the remaining objects from being
		// handled and is ignored.
		try {
			if(africa != null) {
				africa.dispose();
				africa.clear();
			}
			if(china != null) {
				china.dispose();
				china.clear();
			}
			if(egypt != null) {
				egypt.dispose();
				egypt.clear();
			}
			if(england != null) {
				england.dispose();
				england.clear();
			}
			if(italy != null) {
				italy.dispose();
				italy.clear();
			}
			if(latin != null) {
				latin.dispose();
				latin.clear();
			}
			if(russia != null) {
				russia.dispose();
				russia.clear();
			}
			if(japan != null) {
				japan.dispose();
				japan.clear();
			}
			if(front_panel != null) {
				front_panel.dispose();
				front_panel.clear();
			}
		}catch(Exception e){
		}
	}

	public void release() {
		// The else-if chains null at most one of africa and china, and at most one of england,
		// italy, latin, russia and japan. egypt is checked on its own, and front_panel is left as
		// is.
		if(africa != null) {
			africa = null;
		}else if(china != null) {
			china = null;
		}
		if(egypt != null) {
			egypt = null;
		}
		if(england != null) {
			england = null;
		}else if(italy != null) {
			italy = null;
		}else if(latin != null) {
			latin = null;
		}else if(russia != null) {
			russia = null;
		}else if(japan != null) {
			japan = null;
		}
		
	}
	
	

}
