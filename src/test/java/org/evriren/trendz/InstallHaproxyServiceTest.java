/*
 * Checks three things about the haproxy installer: it rewrites a minimal config so the frontend
 * also routes the Trendz paths to a new backend, haproxy itself accepts the result, and a second
 * run changes nothing. The real config is read into memory first and written back in the finally
 * block, even when an assertion fails.
 */
package org.evriren.trendz;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

// Runs only where Debian's haproxy package is installed (.ci/run installs it); the config path is
// fixed in InstallHaproxyService, so the test swaps /etc/haproxy/haproxy.cfg and puts it back.
class InstallHaproxyServiceTest {

  private static final Path CONFIG = Path.of("/etc/haproxy/haproxy.cfg");

  private static final String TEST_CONFIG = "global\n" +
      "  log /dev/log local0\n\n" +
      "defaults\n" +
      "  mode http\n" +
      "  timeout connect 5000\n" +
      "  timeout client 50000\n" +
      "  timeout server 50000\n\n" +
      "frontend https_in\n" +
      "  bind 127.0.0.1:8443\n" +
      "  acl tb_api_acl path_beg /api\n" +
      "  acl tb_ws_acl path_beg /api/ws\n" +
      "  use_backend tb-backend if tb_api_acl || tb_ws_acl\n" +
      "  default_backend tb-backend\n\n" +
      "backend tb-backend\n" +
      "  server tbApi1 127.0.0.1:8080 check inter 5s\n";

  @Test
  void addsTrendzFrontendRulesAndBackendOnce() throws Exception {
    assumeTrue(Files.isRegularFile(CONFIG) && Files.isWritable(CONFIG), "no writable " + CONFIG);
    // dpkg -s exits with 0 only when dpkg reports the package, so on other machines the test is
    // skipped rather than failed.
    assumeTrue(new ProcessBuilder("dpkg", "-s", "haproxy").start().waitFor() == 0, "haproxy package not installed");
    byte[] original = Files.readAllBytes(CONFIG);
    try {
      Files.writeString(CONFIG, TEST_CONFIG);

      InstallHaproxyService.main(new String[0]);
      String configured = Files.readString(CONFIG);
      // The new acl lines must land right after tb_api_acl and before tb_ws_acl, and the
      // use_backend rule before default_backend, so the Trendz paths are matched ahead of the
      // fallback backend.
      assertThat(configured)
          .contains("  acl tb_api_acl path_beg /api\n\n" +
              "  acl trendz_ui_resources path_beg /trendz\n" +
              "  acl trendz_back_resources path_beg /apiTrendz\n" +
              "  acl tb_ws_acl path_beg /api/ws\n")
          .contains("  use_backend tb-trendz if trendz_ui_resources || trendz_back_resources\n" +
              "  default_backend tb-backend\n")
          .endsWith("\nbackend tb-trendz\n" +
              "  balance leastconn\n" +
              "  option tcp-check\n" +
              "  option log-health-checks\n" +
              "  server tbTrendz1 127.0.0.1:8888 check inter 5s\n" +
              "  http-request set-header X-Forwarded-Port %[dst_port]\n");
      Process check = new ProcessBuilder("haproxy", "-c", "-f", CONFIG.toString()).inheritIO().start();
      assertThat(check.waitFor()).as("haproxy -c accepts the result").isZero();

      // A second run must leave the file byte for byte as the first run left it, so the installer
      // must not add its rules twice.
      InstallHaproxyService.main(new String[0]);
      assertThat(Files.readString(CONFIG)).isEqualTo(configured);
    } finally {
      Files.write(CONFIG, original);
    }
  }
}
