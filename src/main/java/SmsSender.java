/**
 * Sends an SMS for the offer's group to the phone number and reports the outcome to the dispatcher
 * under the given key: the prefix plus "sms-yes" on success, or, after showing message 474, the
 * prefix plus "sms-no" on any Throwable. An exception from the success report also ends in the
 * failure branch.
 */
final class SmsSender implements Runnable {
        private final CoinOffer account;
        private final String phoneNumber;
        private final Dispatcher reporter;
        private final TrackingKey recipient;
        private final String resultPrefix;

        SmsSender(CoinOffer account, String phoneNumber, Dispatcher reporter,
                TrackingKey recipient, String resultPrefix) {
            this.account = account;
            this.phoneNumber = phoneNumber;
            this.reporter = reporter;
            this.recipient = recipient;
            this.resultPrefix = resultPrefix;
        }

        public final void run() {
            try {
                ConfigValues.sendSms(account.group, phoneNumber);
                reporter.report(recipient, resultPrefix.concat("sms-yes"));
            } catch (Throwable t) {
                ActionHandler.showMessage(AppCore.getInstance().getString(474));
                reporter.report(recipient, resultPrefix.concat("sms-no"));
            }
        }
    }
