/*
 * OData client behavior that adds a MaxDataServiceVersion header of 2.0 to each request and
 * returns the same request object.
 */
package com.rentaria.filesystem.odata;

import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.behaviors.OClientBehavior;

public class MaxDataServiceVersionHeaderAppender implements OClientBehavior {

	@Override
	public ODataClientRequest transform(ODataClientRequest request) {
		request.header("MaxDataServiceVersion", "2.0");
		return request;
	}

}
