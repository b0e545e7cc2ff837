// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): one of its checked errors.
package com.lannotix.wificam.customer.exception;

public class IchPbStreamPausedException extends Exception {
}
