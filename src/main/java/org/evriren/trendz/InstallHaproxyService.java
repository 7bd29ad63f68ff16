package org.evriren.trendz;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

@EnableAutoConfiguration
@SpringBootConfiguration
@ComponentScan("org.evriren.trendz.service.install")
public class InstallHaproxyService {
  private static final Logger log = LoggerFactory.getLogger(InstallHaproxyService.class);
  private static final String SPRING_CONFIG_NAME_KEY = "--spring.config.name";
  private static final String DEFAULT_SPRING_CONFIG_PARAM = SPRING_CONFIG_NAME_KEY + "=trendz";
  /**
   * Read and then overwritten in place; no backup copy is made.
   */
  private static final String HAPROXY_CONFIG_FILE_PATH = "/etc/haproxy/haproxy.cfg";


  public static void main(String[] args) {
    new InstallHaproxyService().installHaproxySettings();
  }

  // Adds the default config name and disables the web server unless a config name is given
  private static String[] updateArguments(String[] args) {
    // Any argument starting with the key, such as "--spring.config.name=other", leaves args
    // unchanged; otherwise ["--x"] becomes ["--x", "--spring.config.name=trendz",
    // "--spring.main.web-application-type=none"].
    if (Arrays.stream(args).noneMatch(arg -> arg.startsWith(SPRING_CONFIG_NAME_KEY))) {
      String[] modifiedArgs = new String[args.length + 2];
      System.arraycopy(args, 0, modifiedArgs, 0, args.length);
      modifiedArgs[args.length] = DEFAULT_SPRING_CONFIG_PARAM;
      modifiedArgs[args.length + 1] = "--spring.main.web-application-type=none";
      return modifiedArgs;
    }
    return args;
  }

  /**
   * The lazy [\s\S]+? spans newlines and stops at the first "default_backend tb-backend" after
   * "frontend https_in", so the match is that frontend's text up to its default backend line.
   */
  private static final Pattern FRONTEND_HTTPS_PART_REGEX = Pattern.compile("frontend https_in[\\s\\S]+?default_backend tb-backend");
  /**
   * The match includes the whitespace and newline before default_backend, so its start is where
   * new lines go, ahead of the line break that precedes default_backend.
   */
  private static final Pattern DEFAULT_BACKEND_PART_REGEX = Pattern.compile("[\\s]+default_backend");
  /**
   * Matches one acl line from its leading space through its terminating newline; [\S\ ] allows
   * spaces but not tabs or newlines inside the line.
   */
  private static final Pattern ACL_PART_REGEX = Pattern.compile(" acl[\\S\\ ]+[\\n]");

  /**
   * The leading "\n\n" leaves a blank line between the existing text and the two acl lines.
   */
  private static final String ACL_PART_DATA = "\n\n  acl trendz_ui_resources path_beg /trendz\n" +
      "  acl trendz_back_resources path_beg /apiTrendz";
  private static final String USING_TB_TRENDZ_DATA = "\n\n  use_backend tb-trendz if trendz_ui_resources || trendz_back_resources";

  /**
   * Appended at the very end of the file; the server is health-checked every 5s.
   */
  private static final String TB_TRENDZ_DATA = "\nbackend tb-trendz\n" +
      "  balance leastconn\n" +
      "  option tcp-check\n" +
      "  option log-health-checks\n" +
      "  server tbTrendz1 127.0.0.1:8888 check inter 5s\n" +
      "  http-request set-header X-Forwarded-Port %[dst_port]";


  /**
   * Each outcome, including a missing package, a missing file or a frontend without the expected
   * parts, is reported on stdout and ends the method normally.
   */
  public void installHaproxySettings() {
    try {
      System.out.println("HAProxy configuration process started");
      if (SystemUtils.IS_OS_LINUX) {
        boolean haproxyInstalled = checkHAProxyExistence();
        if (haproxyInstalled) {
          System.out.println("HAProxy is installed!");
          File haproxyConfigFile = new File(HAPROXY_CONFIG_FILE_PATH);
          boolean existsHaproxyConfigFile = haproxyConfigFile.exists();
          if (existsHaproxyConfigFile) {
            String configString = Files.readString(haproxyConfigFile.toPath());
            String frontendHttpsPart = getSubstringByRegex(configString, FRONTEND_HTTPS_PART_REGEX);
            if (frontendHttpsPart != null) {
              // Offsets found inside frontendHttpsPart are added to this one to address positions
              // in the whole config.
              int frontendPartStartIndex = configString.indexOf(frontendHttpsPart);
              String backendPart = getSubstringByRegex(frontendHttpsPart, DEFAULT_BACKEND_PART_REGEX);
              int backendPartStartIndex = frontendHttpsPart.indexOf(backendPart);
              // The search needs a space on both sides of "acl", so an acl preceded by a tab alone
              // is not detected here.
              boolean doesAccessListsPresent = frontendHttpsPart.contains(" acl ");
              boolean changed = false;
              if (doesAccessListsPresent) {
                // check, if frontend has target data
                if (configString.contains(USING_TB_TRENDZ_DATA) && configString.contains(ACL_PART_DATA)) {
                  System.out.println("Backend using and acl are already set.");
                } else {
                  changed = true;
                  // Inserting at the later default_backend offset first leaves the text before it
                  // unshifted, so the acl offset taken from the unmodified frontend stays valid as
                  // long as the first acl line precedes default_backend.
                  configString = insertString(configString, USING_TB_TRENDZ_DATA, frontendPartStartIndex + backendPartStartIndex);
                  // Takes the first acl line in the frontend, including its newline; the trendz
                  // acls go just before that newline, right after the line.
                  String aclPart = getSubstringByRegex(frontendHttpsPart, ACL_PART_REGEX);
                  int aclPartStartIndex = frontendHttpsPart.indexOf(aclPart);
                  // The -1 targets the acl line's own newline: for " acl a b\n" (length 9)
                  // starting at s, inserting at s+8 puts the new acls after "b" and keeps the
                  // original newline after them.
                  configString = insertString(configString, ACL_PART_DATA, frontendPartStartIndex + aclPartStartIndex + aclPart.length() - 1);
                }
              } else {
                // Without existing acls, the acl lines and use_backend are inserted as one block
                // before default_backend, so the check looks for that exact concatenation.
                if (configString.contains(ACL_PART_DATA + USING_TB_TRENDZ_DATA)) {
                  System.out.println("Backend using and acl are already set.");
                } else {
                  changed = true;
                  configString = insertString(configString, ACL_PART_DATA + USING_TB_TRENDZ_DATA, frontendPartStartIndex + backendPartStartIndex);
                }
              }
              // final leg - just insert the code in the end for the tb-trendz:
              if (configString.contains(TB_TRENDZ_DATA)) {
                System.out.println("Trendz backend is already set.");
              } else {
                changed = true;
                configString += TB_TRENDZ_DATA + "\n";
              }
              // A config that already holds every piece is left untouched on disk.
              if (changed) {
                Files.writeString(haproxyConfigFile.toPath(), configString);
              }
              System.out.println("HAProxy settings is configured successfully");
            } else {
              System.out.println("HAProxy config file does not contain necessary parts for correct modification!");
            }
          } else {
            System.out.println("HAProxy config file does not exist!");
          }
        } else {
          System.out.println("HAProxy is NOT installed!");
        }
      } else {
        System.out.println("The current OS is not Linux, therefore it can not be proceed");
      }
      System.out.println("HAProxy configuration process finished");
      System.out.println("Install settings process finished");
    } catch (Exception e) {
      System.out.println("Installing HAProxy Settings was failed. Please, check configurations manually.");
      e.printStackTrace();
    }
  }

  /**
   * Relies on dpkg, judging only by which stream produced lines: stdout alone means installed and
   * stderr alone means not installed. Both or neither throws.
   */
  private boolean checkHAProxyExistence() {
    String command = "dpkg -s haproxy";
    Pair<List<String>, List<String>> result = executeCommand(command);
    List<String> output = result.getLeft();
    List<String> error = result.getRight();
    if (output.isEmpty() && !error.isEmpty()) {
      return false; // no
    } else if (!output.isEmpty() && error.isEmpty()) {
      return true; // yes
    }
    throw new IllegalStateException("The application can not to check HAProxy in the system");
  }

  /**
   * Returns the text of the first match, or null when there is none.
   */
  private String getSubstringByRegex(String where, Pattern pattern) {
    Matcher matcher = pattern.matcher(where);
    if (!matcher.find()) {
      return null;
    }
    return matcher.group();
  }

  /**
   * The index must be within 0..where.length(), or substring throws; for example
   * insertString("abc", "X", 1) gives "aXbc".
   */
  private String insertString(String where, String what, int index) {
    String before = where.substring(0, index);
    String after = where.substring(index);
    return before + what + after;
  }

  private Pair<List<String>, List<String>> executeCommand(String command) {
    try {
      // Runtime.exec(String) splits the command on whitespace, so "dpkg -s haproxy" runs with two
      // arguments and no shell.
      Process process = Runtime.getRuntime().exec(command);
      // Waits for exit first, then reads stdout fully and stderr fully, in that order.
      process.waitFor();
      BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      List<String> inputLines = new ArrayList<>();
      List<String> errorLines = new ArrayList<>();
      String line;
      while ((line = inputReader.readLine()) != null) {
        inputLines.add(line);
      }
      while ((line = errorReader.readLine()) != null) {
        errorLines.add(line);
      }
      return Pair.of(inputLines, errorLines);
    } catch (Exception e) {
      throw new IllegalStateException("There is error during shell command execution.", e);
    }
  }
}
