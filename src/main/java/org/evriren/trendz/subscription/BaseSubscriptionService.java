/*
 * Enforces a license and shuts the process down when the license cannot be used. At construction
 * it builds and starts a license client from the secret and a data file path, and it terminates
 * the process if the secret is missing or the client fails to start. Callers read a cached
 * SubscriptionState and call triggerCheck, which now and then recomputes that state on one
 * background thread. The check counts devices and assets through the provider services and
 * compares the counts with plan limits taken from the license client. Critical errors that the
 * client reports through the listener callback also shut the application down.
 */
package org.evriren.trendz.subscription;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;
import org.evriren.license.client.TbLicenseClient;
import org.evriren.license.client.TbLicenseClientListener;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseException;
import org.evriren.trendz.service.provider.TbAssetService;
import org.evriren.trendz.service.provider.TbDeviceService;

public class BaseSubscriptionService implements SubscriptionService, TbLicenseClientListener {

    private static final Logger log = LoggerFactory.getLogger(BaseSubscriptionService.class);

    private static final String MAX_DEVICES_KEY = "device_count";
    private static final String MAX_ASSETS_KEY = "asset_count";

    /**
     * Minimum age of the last completed check before a new one is run.
     */
    private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(12L);
    /**
     * Minimum gap between two triggered checks; it throttles retries when a check fails and leaves
     * the check timestamp unchanged.
     */
    private static final long INTERNAL_CHECK_INTERVAL = TimeUnit.HOURS.toMillis(2L);

    private final String licenseSecret;
    private final String instanceDataFilePath;

    private final ConfigurableApplicationContext context;

    private final TbAssetService assetService;
    private final TbDeviceService deviceService;

    /**
     * Written by the scheduler thread and read by request threads; volatile makes each newly
     * assigned state visible to them.
     */
    private volatile SubscriptionState subscriptionState;
    private volatile long chekTriggeredAt;

    private TbLicenseClient tbLicenseClient;

    /**
     * The single thread runs submitted checks one at a time, in submission order.
     */
    private ExecutorService scheduler = Executors.newSingleThreadExecutor();

    public BaseSubscriptionService(String licenseSecret,
                                   String instanceDataFilePath,
                                   ConfigurableApplicationContext context,
                                   TbAssetService assetService,
                                   TbDeviceService deviceService) {
        this.licenseSecret = licenseSecret;
        this.instanceDataFilePath = instanceDataFilePath;
        this.context = context;
        this.assetService = assetService;
        this.deviceService = deviceService;
        init();
    }

    private void init() {
        if (StringUtils.isEmpty(licenseSecret)) {
            log.error("License secret is not provided!");
            log.error("Please provide license.secret property value in trendz.yml or set TRENDZ_LICENSE_SECRET environment variable!");
            // doExit only starts a shutdown thread, so init carries on and still sets a valid
            // state while the process is exiting.
            doExit(-1, LicenseErrorCode.GENERAL_ERROR, false);
        } else {
            try {
                tbLicenseClient = TbLicenseClient.builder()
                        .listener(this)
                        .licenseSecret(licenseSecret)
                        .licenseDataFilePath(instanceDataFilePath)
                        .releaseDate(new SimpleDateFormat("yyyy-MM-dd").parse(Version.PROJECT_BUILD_DATE).getTime())
                        .build();
                tbLicenseClient.init();
            } catch (Exception e) {
                log.error("Failed to init license client", e);
                LicenseErrorCode licenseErrorCode = e instanceof LicenseException ? ((LicenseException) e).getErrorCode() : LicenseErrorCode.GENERAL_ERROR;
                doExit(-1, licenseErrorCode, false);
            }
        }

        // Starts valid without counting anything; the first real count happens only when
        // triggerCheck fires.
        this.subscriptionState = new SubscriptionState();
        this.subscriptionState.setValid(true);
    }

    @Override
    public void stop() {
        // The client is null when the secret was empty or the builder threw.
        if (tbLicenseClient != null) {
            tbLicenseClient.stop();
        }
        // shutdownNow interrupts a running check and discards queued ones.
        scheduler.shutdownNow();
    }

    @Override
    public SubscriptionState getSubscriptionState(String jwtToken) {
        // Returns the cached state without checking anything; the token is not used here.
        return this.subscriptionState;
    }

    @Override
    public void triggerCheck(String jwtToken) {
        // Both gaps must be exceeded. For example, a last check 13 hours ago with a last trigger 1
        // hour ago skips the check, while 13 and 3 hours runs it.
        if (System.currentTimeMillis() - subscriptionState.getCheckTs() > CHECK_INTERVAL &&
                System.currentTimeMillis() - chekTriggeredAt > INTERNAL_CHECK_INTERVAL) {
            // Set before submitting, so a check that throws still counts as triggered and the next
            // try waits the internal interval.
            chekTriggeredAt = System.currentTimeMillis();
            scheduler.submit(() -> {
                try {
                    log.debug("Validate subscription. Last check triggered at {} . Current state {}", chekTriggeredAt, subscriptionState);
                    // On a RuntimeException the assignment is skipped and the previous state stays
                    // in place.
                    this.subscriptionState = checkSubscription(jwtToken);
                    log.info("Subscription validated {}", subscriptionState);
                } catch (RuntimeException re) {
                    log.error("Could not validate subscription", re);
                }
            });
        }
    }

    private SubscriptionState checkSubscription(String jwtToken) {
        SubscriptionState state = new SubscriptionState();
        state.setValid(true);
        state.setActualDevices(countDevices(jwtToken));
        state.setActualAssets(countAssets(jwtToken));
        state.setAllowedDevices(tbLicenseClient.getPlanLongValue(MAX_DEVICES_KEY));
        state.setAllowedAssets(tbLicenseClient.getPlanLongValue(MAX_ASSETS_KEY));
        // A limit of zero or below is treated as unlimited, and equal counts pass: with 10
        // allowed, 10 devices are valid but 11 are not.
        if (state.getAllowedDevices() > 0 && state.getAllowedDevices() < state.getActualDevices()) {
            String msg = "Maximum allowed devices limit reached! Current " + state.getActualDevices() + " but allowed " + state.getAllowedDevices();
            log.error(msg);
            state.setValid(false);
            state.setErrorMsg(msg);
        }
        if (state.getAllowedAssets() > 0 && state.getAllowedAssets() < state.getActualAssets()) {
            String msg = "Maximum allowed assets limit reached! Current " + state.getActualAssets() + " but allowed " + state.getAllowedAssets();
            log.error(msg);
            state.setValid(false);
            // When both limits are exceeded, the asset message replaces the device one, so only
            // the last is reported.
            state.setErrorMsg(msg);
        }
        state.setCheckTs(System.currentTimeMillis());
        return state;
    }

    @Override
    public void onError(TbLicenseClient tbLicenseClient, LicenseException e) {
        log.error("License Error occurred: {}({}) - {}", e.getErrorCode(), e.getErrorCode().getErrorCode(), e.getMessage());
        // Non-critical errors are only logged.
        if (e.isCritical()) {
            doExit(-1, e.getErrorCode(), true);
        }
    }

    /**
     * Sums the list sizes over every device type the service reports, loading each type
     * separately; countAssets does the same for assets.
     */
    private long countDevices(String jwtToken) {
        long count = 0;
        Set<String> deviceTypes = deviceService.loadDeviceTypes(jwtToken);
        for(String deviceType : deviceTypes) {
            count += deviceService.loadDeviceByType(deviceType, jwtToken).size();
        }
        return count;
    }

    private long countAssets(String jwtToken) {
        long count = 0;
        Set<String> assetTypes = assetService.loadAssetTypes(jwtToken);
        for(String assetType : assetTypes) {
            count += assetService.loadAssetByType(assetType, jwtToken).size();
        }
        return count;
    }

    /**
     * Runs on a new non-daemon thread so the caller returns at once. With gracefullShutdown,
     * SpringApplication.exit closes the context and returns the exit code. The finally block calls
     * System.exit in every case, using the original code if the graceful close throws.
     */
    private void doExit(int exitCode, LicenseErrorCode licenseErrorCode, boolean gracefullShutdown){
        new Thread(() -> {
            log.info("Terminating application due to critical License Error {}({}), exit code [{}]...", licenseErrorCode, licenseErrorCode.getErrorCode(), exitCode);
            int appExitCode = exitCode;
            try {
                if (gracefullShutdown) {
                    appExitCode = SpringApplication.exit(context, (ExitCodeGenerator) () -> exitCode);
                }
            } finally {
                System.exit(appExitCode);
            }
        }, "Shutdown Thread").start();
    }
}
