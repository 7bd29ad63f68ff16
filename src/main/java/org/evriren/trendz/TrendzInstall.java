/*
 * Command-line entry point for installation. It starts a Spring context with the extra "install"
 * profile and JPA repositories enabled, scanning components only in the install service package,
 * then runs TrendzInstallService.performInstall on the started context.
 */
package org.evriren.trendz;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.evriren.trendz.service.install.TrendzInstallService;

@EnableJpaRepositories
@EnableAutoConfiguration
@SpringBootConfiguration
@ComponentScan("org.evriren.trendz.service.install")
public class TrendzInstall {
  private static final Logger log = LoggerFactory.getLogger(TrendzInstall.class);
  private static final String SPRING_CONFIG_NAME_KEY = "--spring.config.name";
  private static final String DEFAULT_SPRING_CONFIG_PARAM = SPRING_CONFIG_NAME_KEY + "=trendz";

  public static void main(String[] args) {
    SpringApplication application = new SpringApplication(TrendzInstall.class);
    // Added alongside any profiles activated by arguments or configuration, not in place of them.
    application.setAdditionalProfiles("install");
    // The default config name and the no-web-server setting are added only when no
    // --spring.config.name argument is given.
    ConfigurableApplicationContext context = application.run(updateArguments(args));
    TrendzInstallService installer = context.getBean(TrendzInstallService.class);
    // Runs after the context is fully started; performInstall closes the context when it ends.
    installer.performInstall();
  }

  // Adds the default config name and disables the web server unless a config name is given
  private static String[] updateArguments(String[] args) {
    // For example, no arguments become ["--spring.config.name=trendz",
    // "--spring.main.web-application-type=none"]. A caller that supplies its own config name also
    // keeps the web server setting from its configuration.
    if (Arrays.stream(args).noneMatch(arg -> arg.startsWith(SPRING_CONFIG_NAME_KEY))) {
      String[] modifiedArgs = new String[args.length + 2];
      System.arraycopy(args, 0, modifiedArgs, 0, args.length);
      modifiedArgs[args.length] = DEFAULT_SPRING_CONFIG_PARAM;
      modifiedArgs[args.length + 1] = "--spring.main.web-application-type=none";
      return modifiedArgs;
    }
    return args;
  }
}
