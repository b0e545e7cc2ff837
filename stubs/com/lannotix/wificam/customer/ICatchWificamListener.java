// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): receives camera events.
package com.lannotix.wificam.customer;

import com.lannotix.wificam.customer.type.ICatchEvent;

public interface ICatchWificamListener {
	void eventNotify(ICatchEvent event);
}
