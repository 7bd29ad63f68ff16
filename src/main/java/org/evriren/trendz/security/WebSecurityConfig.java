package org.evriren.trendz.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * Stateless: each /apiTrendz/** request carries the platform token ("jwt" header or query
 * parameter) or the user name and password of a platform user (HTTP basic, logged in through the
 * platform); the controllers' @PreAuthorize decides on the user's authority.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class WebSecurityConfig {

    @Bean
    public AuthenticationManager authenticationManager(JwtAuthenticationProvider jwtAuthenticationProvider,
                                                       TbAuthenticationProvider tbAuthenticationProvider,
                                                       RefreshTokenAuthenticationProvider refreshTokenAuthenticationProvider) {
        // ProviderManager asks the providers in this order and uses the first one that supports
        // the token type and returns a result.
        return new ProviderManager(jwtAuthenticationProvider, tbAuthenticationProvider, refreshTokenAuthenticationProvider);
    }

    /**
     * The token filter is created here, not injected, and sits before BasicAuthenticationFilter,
     * so a token request is authenticated before any basic credentials are read.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
                                                   AuthenticationManager authenticationManager,
                                                   TokenExtractor tokenExtractor,
                                                   TrendzErrorResponseHandler trendzErrorResponseHandler) throws Exception {
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authenticationManager(authenticationManager)
                .httpBasic()
                .and()
                .exceptionHandling()
                .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
                .accessDeniedHandler(trendzErrorResponseHandler)
                .and()
                .authorizeRequests()
                .antMatchers("/apiTrendz/publicApi/info").permitAll()
                .antMatchers("/apiTrendz/**").authenticated()
                .anyRequest().permitAll()
                .and()
                .addFilterBefore(new JwtTokenAuthenticationFilter(authenticationManager, tokenExtractor, trendzErrorResponseHandler),
                        BasicAuthenticationFilter.class);
        return http.build();
    }
}
