/*
 * Finds a perspective by its numeric id.
 */
package app.hubitem;

import com.garrobex.hub.perspective.Perspective;

public interface PerspectiveLookup {
	
	public Perspective findPerspective(long id);
}
