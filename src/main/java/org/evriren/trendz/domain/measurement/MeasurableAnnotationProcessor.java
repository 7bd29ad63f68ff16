/*
 * Wraps each method annotated with Measurable in around-advice that times it through
 * MeasurementService when measurement.enable is true, and otherwise just runs it. The annotation's
 * string attributes are SpEL expressions evaluated against the intercepted method's named
 * arguments, both to find the report (directly, or from a ViewContext) and to build
 * MeasurementParameters. For Flux and Mono return types, the method is called first and the
 * returned publisher is handed to the service together with the call timestamp. Other return types
 * are passed to the service as an unexecuted Supplier. Atomic holders shared with that supplier
 * record whether the method started, finished or threw, so a measurement failure can fall back
 * without running the method twice.
 */
package org.evriren.trendz.domain.measurement;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/*
    Аспект замеряет производительность методов, помеченных аннотацией Measurable.
    Замер выполняется только при measurement.enable=true.
    Значения атрибутов аннотации (кроме type) являются SpEL-выражениями над параметрами метода.
*/

@Aspect
@Component
public class MeasurableAnnotationProcessor {

    private static final Logger log = LoggerFactory.getLogger(MeasurableAnnotationProcessor.class);

    @Value("${measurement.enable}")
    private boolean enableService;

    @Autowired
    private MeasurementService measurementService;

    /**
     * The parser is shared by all invocations, but each getDynamicValue call still parses its
     * expression anew.
     */
    private static final ExpressionParser parser = new SpelExpressionParser();

    /**
     * Метод обрабатывает все аннотированные методы
     *
     * @param joinPoint точка входа в аспект
     * @return результат выполнения оригинального метода
     * @throws Throwable любая ошибка, которая могла возникнуть в оригинальном методе, выкидывается
     */

    @Around("@annotation(Measurable)")
    public Object proceedMeasurement(final ProceedingJoinPoint joinPoint) throws Throwable {
        // When disabled, no SpEL is evaluated and the method runs directly.
        if (!enableService) {
            return joinPoint.proceed();
        }

        // The supplier lambda cannot assign locals, so it writes into these holders; the catch
        // block reads them to choose a recovery that never runs the method twice.
        final AtomicReference<Object> resultReference = new AtomicReference<>();
        final AtomicBoolean methodInvoked = new AtomicBoolean(false);
        final AtomicBoolean methodCompleted = new AtomicBoolean(false);
        final AtomicReference<Throwable> methodFailure = new AtomicReference<>();
        try {
            final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            final Measurable measurableAnnotation = signature.getMethod().getAnnotation(Measurable.class);
            final MeasurementReport measurementReport;
            // context has no default, so an empty string must be written explicitly to select the
            // measurementReport expression; otherwise the context expression must yield a
            // ViewContext, whose report is used.
            if ("".equals(measurableAnnotation.context())) {
                measurementReport = (MeasurementReport) getDynamicValue(signature, joinPoint, measurableAnnotation.measurementReport());

            } else {
                final ViewContext context = (ViewContext)getDynamicValue(signature, joinPoint, measurableAnnotation.context());
                if (context == null) {
                    log.warn("The measuring is cancelled because the context is not provided.");
                    // Marking the method as invoked before proceeding means that if proceed
                    // throws, the catch block rethrows that exception instead of running the
                    // method a second time.
                    methodInvoked.set(true);
                    return joinPoint.proceed();
                }
                measurementReport = context.getMeasurementReport();
            }

            final MeasuredTaskType type = measurableAnnotation.type();
            final MeasurementParameters measurementParameters = createMeasurementParameters(measurableAnnotation, signature, joinPoint);
            // Written inside the supplier just before proceed; on the reactive paths it is read
            // right after action.get(), so it holds the moment the method was called.
            final AtomicLong scheduleTs = new AtomicLong(0);
            final Supplier<?> action = () -> {
                try {
                    log.trace("Measuring: {} measure is launched. ", type);
                    scheduleTs.set(System.currentTimeMillis());
                    methodInvoked.set(true);
                    final Object result = joinPoint.proceed();
                    resultReference.set(result);
                    methodCompleted.set(true);
                    return result;
                } catch (Throwable e) {
                    methodFailure.set(e);
                    // Checked throwables are wrapped so they can pass through the Supplier; the
                    // outer catch then rethrows the original throwable.
                    throw new TrendzInternalException("The measured method has thrown an exception: ", e);
                }
            };

            // Matching is by exact class, so a method declared to return a subtype or another
            // publisher type goes to the supplier branch.
            final Class<?> returnType = signature.getReturnType();
            if (Flux.class.equals(returnType)) {
                // The method runs synchronously here and only its returned publisher is passed on;
                // scheduleTs is therefore already set when it is read below.
                final Object result = action.get();
                return measurementService.performWithMeasurement((Flux<?>) result, measurementReport, scheduleTs.get(), type, measurementParameters);
            } else if (Mono.class.equals(returnType)) {
                final Object result = action.get();
                return measurementService.performWithMeasurement((Mono<?>) result, measurementReport, scheduleTs.get(), type, measurementParameters);
            } else {
                // The supplier is handed over unexecuted, so when it runs is decided by
                // MeasurementService; scheduleTs is not passed on this path.
                return measurementService.performWithMeasurement(action, measurementReport, type, measurementParameters);
            }
         } catch (Exception e) {
            log.error("The measuring is failed, proceeding method without measurement, joinPoint = {}", joinPoint, e);
            // Returns the stored result or rethrows the method's own failure if the method already
            // ran; otherwise the method runs once without measurement.
            if (methodFailure.get() != null) {
                // A method failure arrives here wrapped in TrendzInternalException; rethrowing the
                // stored original gives callers the method's own exception.
                throw methodFailure.get();
            } else if (methodCompleted.get()) {
                // The method finished but the measurement then failed, so its stored result is
                // returned; this may be null.
                return resultReference.get();
            } else if (methodInvoked.get()) {
                // The method started but neither finished nor recorded a failure, as when the
                // unmeasured proceed above throws, so rerunning it would repeat its effects.
                throw e;
            } else {
                // The failure happened before the method started, for example in SpEL evaluation
                // or a cast, so it runs once without measurement.
                return joinPoint.proceed();
            }
         }
    }

    /**
     * Each attribute left at its empty default becomes null and is never evaluated.
     * businessEntityId accepts any result type and is stored in its toString form, for example a
     * numeric id 42 becomes "42".
     */
    private MeasurementParameters createMeasurementParameters(final Measurable measurableAnnotation, final MethodSignature signature, final ProceedingJoinPoint joinPoint) {
        String viewFieldName = "".equals(measurableAnnotation.viewFieldName()) ? null : (String) getDynamicValue(signature, joinPoint, measurableAnnotation.viewFieldName());
        FieldAggregation viewFieldAggregation = "".equals(measurableAnnotation.viewFieldAggregation()) ? null : (FieldAggregation) getDynamicValue(signature, joinPoint, measurableAnnotation.viewFieldAggregation());
        String businessEntityId = "".equals(measurableAnnotation.businessEntityId()) ? null : getDynamicValue(signature, joinPoint, measurableAnnotation.businessEntityId()).toString();
        String itemName = "".equals(measurableAnnotation.itemName()) ? null : (String) getDynamicValue(signature, joinPoint, measurableAnnotation.itemName());
        String requestName = "".equals(measurableAnnotation.requestName()) ? null : (String) getDynamicValue(signature, joinPoint, measurableAnnotation.requestName());

        return MeasurementParameters.builder()
                .viewFieldName(viewFieldName)
                .viewFieldAggregation(viewFieldAggregation)
                .businessEntityId(businessEntityId)
                .itemName(itemName)
                .requestName(requestName)
                .build();
    }

    /**
     * Binds every argument as a SpEL variable under its parameter name, so the expression
     * #request.name reads the name property of the parameter called request. A fresh context per
     * call keeps values from different invocations apart.
     */
    private Object getDynamicValue(final MethodSignature signature, final ProceedingJoinPoint joinPoint, final String key) {

        String[] parameterNames = signature.getParameterNames();
        Object[] args = joinPoint.getArgs();

        StandardEvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < parameterNames.length; i++) {
            context.setVariable(parameterNames[i], args[i]);
        }

        // The raw result is returned and callers cast it, so a wrong type surfaces as
        // ClassCastException and is handled by the fallback in proceedMeasurement.
        return parser.parseExpression(key).getValue(context, Object.class);

    }
}
