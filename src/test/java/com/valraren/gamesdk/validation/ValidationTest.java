/*
 * Checks each input rule with one value it must accept and one it must reject. It then builds a
 * FormValidator over two EditTexts. validate() sets each failing rule's message as that field's
 * error and returns true only when every field passes, and reset() clears the errors.
 */
package com.valraren.gamesdk.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.matchers.PasswordMatchValidator;
import com.valraren.gamesdk.validation.rules.EmailValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.validation.rules.IdNumberValidator;
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.validation.rules.NoSpaceValidator;
import com.valraren.gamesdk.validation.rules.PasswordPolicyValidator;
import com.valraren.gamesdk.validation.rules.PhoneRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each assertion is labelled with the value it tested, so a failure names the input.
     */
    private static void check(Rule rule, String valid, String invalid) {
        assertTrue(valid, rule.isValid(valid));
        assertFalse(invalid, rule.isValid(invalid));
    }

    @Test
    public void eachRuleAcceptsAndRejects() {
        // A lone space is rejected, so blank input counts as missing.
        check(new RequiredRule(context), "123", " ");
        // Numbers in international form, with a plus and country code, are accepted; too few
        // digits or letters are rejected.
        check(new PhoneRule(context), "+84912345678", "0912");
        check(new PhoneRule(context), "+4915112345678", "12ab567");
        check(new NoSpaceValidator(context), "abc", "a b");
        check(new EmailValidator(context, R.string.validator_email), "a@b.vn", "a@b");
        check(new IdNumberValidator(context), "B1234567", "ABCDEFGH");
        // Letters alone fail the password policy, while letters with digits pass.
        check(new PasswordPolicyValidator(context), "abc123", "abcdef");
        LengthValidator length = new LengthValidator(context, R.string.validator_string_length);
        // The length comes from this pattern, 6 to 16 characters: 123456 has 6 and passes, 12345
        // has 5 and fails.
        length.setPattern("^.{6,16}$");
        check(length, "123456", "12345");
    }

    @Test
    public void theFormShowsEachFailingRuleAndPassesOnlyWhenAllDo() {
        EditText password = new EditText(context);
        EditText confirm = new EditText(context);
        FieldValidator required = new FieldValidator(password);
        required.addRule(new RequiredRule(context));
        FormValidator form = new FormValidator();
        form.addField(required);
        form.addField(new PasswordMatchValidator(password, confirm));

        // Only the confirmation is filled, so both fields fail: the password is missing and the
        // two do not match.
        confirm.setText("secret1");
        assertFalse(form.validate());
        assertEquals(context.getString(R.string.validator_required), password.getError().toString());
        assertEquals(context.getString(R.string.validator_password_match), confirm.getError().toString());

        password.setText("secret1");
        // With both equal every field passes, and the password's earlier error is cleared.
        assertTrue(form.validate());
        assertNull(password.getError());
        confirm.setText("other");
        form.validate();
        // reset() clears the mismatch error that the failing validate() just set.
        form.reset();
        assertNull(confirm.getError());
    }
}
