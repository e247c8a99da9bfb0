/*
 * Pins down Validator's static checks at their boundaries and on null. isLength answers whether a
 * string falls outside a length range, not inside it.
 */
package com.hk515.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

	@Test
	public void isLengthIsTrueOnlyOutsideTheRange() {
		assertTrue(Validator.isLength("abc", 4, 30));
		// Both bounds are inclusive: length 4 with minimum 4, and length 6 with maximum 6, both
		// count as within range.
		assertFalse(Validator.isLength("abcd", 4, 30));
		assertFalse(Validator.isLength("abcdef", 4, 6));
		assertTrue(Validator.isLength("abcdefg", 4, 6));
	}

	@Test
	public void isCharAcceptsLoginNamesPhonesAndEmails() {
		assertTrue(Validator.isChar("doctor_01"));
		// Letters, digits, underscore, dot, hyphen and @ pass, while Chinese characters and spaces
		// fail.
		assertTrue(Validator.isChar("13800138000"));
		assertTrue(Validator.isChar("a.b-c@example.com"));
		assertFalse(Validator.isChar("医生"));
		assertFalse(Validator.isChar("a b"));
		assertFalse(Validator.isChar(null));
	}

	@Test
	public void isPhoneAcceptsOnlyMainlandMobileNumbers() {
		assertTrue(Validator.isPhone("13800138000"));
		// Eleven digits alone are not enough: a second digit of 2 fails, and so do ten digits or a
		// hyphenated number.
		assertFalse(Validator.isPhone("12800138000"));
		assertFalse(Validator.isPhone("1380013800"));
		assertFalse(Validator.isPhone("0755-1234567"));
		assertFalse(Validator.isPhone(null));
	}

	@Test
	public void isEmailAcceptsOnlyAddresses() {
		assertTrue(Validator.isEmail("doctor@example.com"));
		assertFalse(Validator.isEmail("doctor@"));
		assertFalse(Validator.isEmail("doctor.example.com"));
		assertFalse(Validator.isEmail(null));
	}
}
