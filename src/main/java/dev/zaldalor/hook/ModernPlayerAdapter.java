package dev.zaldalor.hook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.zaldalor.ui.LyricsPanel;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.WeakHashMap;

/** 适配 YTM 9.41.52 新版播放器：engagement panel、操作栏歌词按钮与加载状态。 */
final class ModernPlayerAdapter {
	private static final String TARGET = "com.google.android.apps.youtube.music";
	private static final String LOADING =
			"com.google.android.libraries.youtube.rendering.ui.widget.loadingframe.LoadingFrameLayout";
	private static final int VIDEO_ACTION_BAR = 2131430973;
	private static final int LYRICS_TITLE = 2132018359;
	private final XposedModule api;
	private final LyricsRuntime runtime;
	private final LyricsRuntime.Logger logger;
	/**
	 * Weak keys let the host drop panels. Only panels opened under the module's own identifier are
	 * recorded.
	 */
	private final WeakHashMap<ViewGroup, Boolean> customPanels = new WeakHashMap<>();
	private HostPanelFactory factory;
	/**
	 * Null until the first check. After that the result is cached, including false when the
	 * package is not found.
	 */
	private Boolean supportedVersion;
	private Class<?> panelClass;
	private Class<?> endpointClass;
	private Class<?> transitionClass;
	/**
	 * Held weakly so the host controller is not kept alive. openCustom returns false once it has
	 * been collected.
	 */
	private WeakReference<Object> controller = new WeakReference<>(null);
	/**
	 * Uptime in milliseconds of the last lyrics button click. Zero means no click is pending.
	 */
	private long pendingLyricsClick;

	ModernPlayerAdapter(XposedModule api, LyricsRuntime runtime,
			LyricsRuntime.Logger logger) {
		this.api = api;
		this.runtime = runtime;
		this.logger = logger;
	}

	void install(ClassLoader loader) throws ReflectiveOperationException {
		factory = new HostPanelFactory(loader);
		panelClass = factory.type("akpp");
		endpointClass = factory.type("ajrz");
		transitionClass = factory.type("vkm");
		Class<?> engagement = factory.type("vlf");
		// Hooks every method named w or x that takes the panel type. The last instance to run one
		// becomes the controller used by openCustom.
		for (Method method : engagement.getDeclaredMethods()) {
			if ((method.getName().equals("w") || method.getName().equals("x"))
					&& Arrays.asList(method.getParameterTypes()).contains(panelClass)) {
				api.hook(method).intercept(chain -> {
					Object result = chain.proceed();
					controller = new WeakReference<>(chain.getThisObject());
					return result;
				});
			}
		}

		Class<?> panelPresenter = factory.type("vke");
		Class<?> header = factory.type("vly");
		api.hook(header.getDeclaredMethod("c", Context.class)).intercept(chain -> {
			// The view in F is unbound before proceed, so the runtime does not keep a header that
			// is being replaced.
			Object oldView = HostPanelFactory.get(chain.getThisObject(), "F");
			if (oldView instanceof View view) runtime.unbindLyricsHeader(view);
			Object result = chain.proceed();
			if (!LyricsAction.panel((String) HostPanelFactory.get(
					chain.getThisObject(), "O")) || !(result instanceof View view)
					|| !supported(view.getContext())) return result;
			Object title = HostPanelFactory.get(chain.getThisObject(), "J");
			if (!runtime.bindLyricsHeader(view,
					title instanceof TextView text ? text : null,
					view.getResources().getText(LYRICS_TITLE))) {
				logger.write("原生标题槽未匹配，使用正文内快捷行", null);
			}
			return result;
		});
		api.hook(engagement.getDeclaredMethod("C", GradientDrawable.class,
				int.class)).intercept(chain -> {
			Object result = chain.proceed();
			runtime.tintHeaders();
			return result;
		});
		api.hook(engagement.getDeclaredMethod("F", factory.type("vko")))
				.intercept(chain -> {
					Object result = chain.proceed();
					runtime.tintHeaders();
					return result;
				});

		Class<?> headerPresenter = factory.type("vmc");
		api.hook(headerPresenter.getDeclaredMethod("g", Context.class,
				boolean.class, boolean.class, boolean.class, boolean.class,
				View.class, View.class, factory.type("vui"), boolean.class))
				.intercept(chain -> {
					// Backgrounds are restored before proceed. The tint is reapplied afterwards,
					// even when proceed throws.
					boolean first = false;
					boolean second = false;
					Object firstTitle = chain.getArg(5);
					if (firstTitle instanceof View view) {
						first = runtime.restoreHeaderBackground(view);
					}
					Object secondTitle = chain.getArg(6);
					if (secondTitle instanceof View view) {
						second = runtime.restoreHeaderBackground(view);
					}
					Object result;
					try {
						result = chain.proceed();
					} catch (Throwable error) {
						if (first || second) runtime.tintHeaders();
						throw error;
					}
					if (first || second) runtime.tintHeaders();
					return result;
				});

		api.hook(panelPresenter.getDeclaredMethod("c")).intercept(chain -> {
			Object result = chain.proceed();
			String identifier = (String) HostPanelFactory.call(
					chain.getThisObject(), "w");
			// Matching is case-insensitive on "lyrics", so host panels and the module's own panel
			// both get the lyrics content.
			if (identifier != null && identifier.toLowerCase(Locale.ROOT)
					.contains("lyrics") && result instanceof ViewGroup panel
					&& supported(panel.getContext())) {
				// Opening a lyrics panel consumes a pending click, so the d hook below does not
				// open the panel again.
				pendingLyricsClick = 0L;
				if (HostPanelFactory.ID.equals(identifier)) {
					customPanels.put(panel, true);
				}
				LyricsPanel lyrics = runtime.attach(panel);
				if (HostPanelFactory.ID.equals(identifier)) {
					HostPanelFactory.call(chain.getThisObject(), "W");
				}
				if (lyrics != null) return lyrics;
			}
			return result;
		});

		api.hook(View.class.getDeclaredMethod("performClick")).intercept(chain -> {
			View view = (View) chain.getThisObject();
			boolean action = isLyricsAction(view);
			// Every click either stamps the time or clears it, so only the most recent click
			// counts.
			pendingLyricsClick = action ? SystemClock.uptimeMillis() : 0L;
			Object result = chain.proceed();
			// The custom panel is tried only when the original click reported unhandled. Returning
			// true then marks the click handled.
			if (action && Boolean.FALSE.equals(result)) {
				try {
					if (openCustom(view.getContext())) return true;
				} catch (ReflectiveOperationException | RuntimeException error) {
					logger.write("歌词按钮打开失败", error);
				}
			}
			return result;
		});
		LyricsActionBinding<View> actionMetadata = new LyricsActionBinding<>(
				new LyricsActionBinding.Port<>() {
					@Override
					public boolean matches(View view) {
						return isLyricsAction(view);
					}
					@Override
					public boolean enabled(View view) {
						return view.isEnabled();
					}
					@Override
					public boolean clickable(View view) {
						return view.isClickable();
					}
					@Override
					public float alpha(View view) {
						return view.getAlpha();
					}
					@Override
					public void apply(View view, boolean enabled,
							boolean clickable, float alpha) {
						view.setEnabled(enabled);
						view.setClickable(clickable);
						view.setAlpha(alpha);
					}
				});
		Class<?> host = factory.type("com.facebook.litho.ComponentHost");
		api.hook(host.getMethod("setContentDescription", CharSequence.class))
				.intercept(chain -> {
					View view = (View) chain.getThisObject();
					actionMetadata.beforeLabel(view);
					Object result = chain.proceed();
					actionMetadata.afterLabel(view);
					return result;
				});
		for (String name : new String[]{"setEnabled", "setClickable", "setAlpha"}) {
			Class<?> argument = name.equals("setAlpha") ? float.class : boolean.class;
			// Each hook captures its own name. When the binding keeps the boxed value equal, the
			// original arguments are used unchanged.
			api.hook(host.getMethod(name, argument)).intercept(chain -> {
				Object requested = chain.getArg(0);
				requested = actionMetadata.requested((View) chain.getThisObject(),
						name, requested);
				return requested.equals(chain.getArg(0)) ? chain.proceed()
						: chain.proceed(new Object[]{requested});
			});
		}
		LyricsActionAppearance.install(api, loader, this::isLyricsAction);

		Class<?> loadingView = Class.forName(LOADING, false, loader);
		var refresh = loadingView.getDeclaredMethod("g", int.class);
		refresh.setAccessible(true);
		api.hook(refresh).intercept(chain -> {
			Object result = chain.proceed();
			ViewGroup loading = (ViewGroup) chain.getThisObject();
			// Module panels are pinned to state 2. Invoking g again re-enters this hook with 2,
			// which stops the recursion.
			if (customPanels.containsKey(loading) && (Integer) chain.getArg(0) != 2)
				refresh.invoke(loading, 2);
			runtime.loadingChanged(loading);
			return result;
		});
		api.hook(factory.type("jgp").getDeclaredMethod("d", factory.type("aeav")))
				.intercept(chain -> {
					Context context = (Context) HostPanelFactory.get(chain.getThisObject(), "a");
					CharSequence description = (CharSequence) HostPanelFactory.call(
							chain.getArg(0), "e");
					if (description != null && context.getPackageName().equals(TARGET)) {
						String expected = context.getString(2132018357);
						// A click less than 1500 ms ago counts. For example, a click at 10000 with
						// the hook at 11200 gives 1200, which is accepted; the hook at 11600 gives
						// 1600, which is rejected.
						boolean recentClick = pendingLyricsClick > 0L
								&& SystemClock.uptimeMillis() - pendingLyricsClick < 1_500L;
						if (expected.contentEquals(description) || recentClick) {
							pendingLyricsClick = 0L;
							try {
								// Returning null skips the original method only when the custom
								// panel opened. On false or an error, the original runs.
								if (openCustom(context)) return null;
							} catch (ReflectiveOperationException | RuntimeException error) {
								logger.write("无法打开原生自定义歌词面板", error);
							}
						}
					}
					return chain.proceed();
				});
		// Reordering is optional. A failure here leaves every earlier hook installed.
		try {
			installLyricsActionOrder();
		} catch (ReflectiveOperationException | RuntimeException error) {
			logger.write("无法调整歌词按钮顺序，保留播放器原始排列", error);
		}
		logger.write("9.41.52 modern player hooks installed", null);
	}

	private void installLyricsActionOrder() throws ReflectiveOperationException {
		Class<?> browse = factory.type("jma");
		Class<?> sources = factory.type("akmt");
		Class<?> key = factory.type("aich");
		Class<?> abilities = factory.type("aibu");
		Field browseView = browse.getDeclaredField("a");
		browseView.setAccessible(true);
		Object facet = factory.type("armg").getField("a").get(null);
		Method forKey = sources.getMethod("b", key);
		Method orderGetter = abilities.getMethod("G");
		Method order = abilities.getMethod("J", byte[].class);
		Method sourceBuilder = factory.type("aicy").getMethod("toBuilder");
		Method putBuilder = factory.type("aics").getMethod("e", key, Object.class);
		api.hook(browse.getDeclaredMethod("b", sources, boolean.class)).intercept(chain -> {
			Object sourceMap = chain.getArg(0);
			try {
				Object bar = browseView.get(chain.getThisObject());
				if (bar instanceof View view && view.getId() == VIDEO_ACTION_BAR
						&& supported(view.getContext())) {
					Object sourcesForFacet = forKey.invoke(sourceMap, facet);
					byte[] current = (byte[]) orderGetter.invoke(sourcesForFacet);
					String label = view.getResources().getString(LYRICS_TITLE);
					byte[] adjusted = LyricsActionOrder.moveFallback(current, label);
					// A new map is built only when a different array object comes back. The same
					// reference leaves the original map untouched.
					if (current != adjusted) {
						Object builder = sourceBuilder.invoke(sourceMap);
						putBuilder.invoke(builder, facet, order.invoke(null, adjusted));
						sourceMap = HostPanelFactory.call(builder, "build");
					}
				}
			} catch (ReflectiveOperationException | RuntimeException error) {
				logger.write("歌词按钮重排失败，保留播放器原始排列", error);
			}
			// The original arguments are reused when the map was not replaced.
			return sourceMap == chain.getArg(0) ? chain.proceed()
					: chain.proceed(new Object[]{sourceMap, chain.getArg(1)});
		});
	}

	/**
	 * Registers the module panel only when c finds none, then looks it up again. A registration
	 * that did not take returns false instead of opening.
	 */
	private boolean openCustom(Context context) throws ReflectiveOperationException {
		if (!supported(context)) return false;
		Object panelController = controller.get();
		if (panelController == null) return false;
		Method find = panelController.getClass().getMethod("c", String.class);
		find.setAccessible(true);
		if (find.invoke(panelController, HostPanelFactory.ID) == null) {
			Method register = panelController.getClass().getMethod("w", panelClass);
			register.setAccessible(true);
			Object model = factory.model(context.getString(LYRICS_TITLE));
			register.invoke(panelController, model);
		}
		if (find.invoke(panelController, HostPanelFactory.ID) == null) {
			logger.write("原生歌词面板未注册，保留原生提示", null);
			return false;
		}
		Method open = panelController.getClass().getMethod("e", endpointClass,
				transitionClass);
		open.setAccessible(true);
		Object endpoint = factory.endpoint();
		Object descriptor = open.invoke(panelController, endpoint, null);
		if (descriptor == null) {
			logger.write("原生控制器未打开歌词面板，保留原生提示", null);
			return false;
		}
		logger.write("custom lyrics opened in native engagement panel", null);
		return true;
	}

	/**
	 * Checks the context's own package. The first answer is reused for every later context.
	 */
	private boolean supported(Context context) {
		if (supportedVersion == null) {
			try {
				supportedVersion = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
						== 94_152_240L;
			} catch (PackageManager.NameNotFoundException ignored) {
				supportedVersion = false;
			}
		}
		return supportedVersion;
	}

	private boolean isLyricsAction(View view) {
		// The class-name test runs first, so other views never reach the resource lookup or the
		// version check.
		if (!view.getClass().getName().equals("com.facebook.litho.ComponentHost")) {
			return false;
		}
		CharSequence description = view.getContentDescription();
		String actual = description == null ? "" : description.toString();
		return LyricsAction.matches(view.getClass().getName(), actual,
				view.getResources().getString(LYRICS_TITLE)) && supported(view.getContext());
	}
}
