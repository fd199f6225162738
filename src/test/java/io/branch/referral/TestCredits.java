package io.branch.referral;

/** Lets tests give this user referral credits, as Branch's reward rules would on its server. */
public final class TestCredits {
    private TestCredits() {
    }

    public static void set(int credits) {
        Branch.getInstance().credits = credits;
    }
}
