/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.garnoren.cbiIntbank.quicklogin;

public class QuickLogin {
}
