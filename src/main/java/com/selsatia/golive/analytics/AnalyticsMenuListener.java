/*
 * Wraps another ResideMenu menu listener, sending MENU_OPEN or MENU_EXIT through AnalyticsManager
 * before forwarding each callback; with a null wrapped listener only the event is sent.
 */
package com.selsatia.golive.analytics;

import com.special.ResideMenu.ResideMenu;

public class AnalyticsMenuListener implements ResideMenu.OnMenuListener {

	private ResideMenu.OnMenuListener listener;

	public AnalyticsMenuListener(ResideMenu.OnMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void openMenu() {
		AnalyticsManager.getInstance().sendEvent(AnalyticsManager.AnalyticKeys.MENU_OPEN);
		if(listener != null){
			listener.openMenu();
		}
	}

	@Override
	public void closeMenu() {
		AnalyticsManager.getInstance().sendEvent(AnalyticsManager.AnalyticKeys.MENU_EXIT);
		if(listener != null){
			listener.closeMenu();
		}
	}
}
