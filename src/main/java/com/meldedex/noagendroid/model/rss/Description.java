/*
 * Maps an element to its required href attribute; the non-strict root ignores all other content.
 */
package com.meldedex.noagendroid.model.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Description {	
	@Attribute
	public String href;
	
	@Override
	public String toString() {
		return "Description{" +
				"href='" + href + '\'' +
				'}';
	}
}
