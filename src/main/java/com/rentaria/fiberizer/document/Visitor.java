/*
 * Double dispatch over document kinds: each Document's accept calls the visit overload for its own
 * class.
 */
package com.rentaria.fiberizer.document;

public interface Visitor {
	
	void visit(SorDocument doc);
	void visit(ReportDocument doc);

}
