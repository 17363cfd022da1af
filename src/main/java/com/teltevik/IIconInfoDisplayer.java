/*
 * Declares one callback that shows info for an icon span within its text container.
 */
package com.teltevik;

public interface IIconInfoDisplayer {
	void displayIconInfo(TeltevikIconInfoSpan infoSpan, ITeltevikTextContainer textContainer);
}
