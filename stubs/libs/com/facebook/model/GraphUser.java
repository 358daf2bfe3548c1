// Stand-in for the Facebook SDK 3.x GraphUser (the members the app reads).
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	Map<String, Object> asMap();
}
