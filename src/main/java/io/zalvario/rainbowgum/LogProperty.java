package io.zalvario.rainbowgum;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Typed properties read from {@link LogProperties}, their results and their validation.
 */
public interface LogProperty {
	/**
	 * A property under one key, whose string value is converted by a parser.
	 */
	record Property<T>(String key, Function<String, ? extends T> parser) {
		public static Builder<String> builder() {
			return new Builder<>(s -> s);
		}

		/**
		 * Missing when the source has no value, else the converted value, or an error when the
		 * conversion throws.
		 */
		public Result<T> get(LogProperties properties) {
			String value=properties.valueOrNull(this.key);
			if (value==null) {
				return new Result<>(this.key, null, null);
			}
			try {
				return new Result<>(this.key, this.parser.apply(value), null);
			}
			catch (RuntimeException e) {
				return new Result<>(this.key, null, "could not convert '"+value+"': "+e.getMessage());
			}
		}

		public T require(@Nullable T value) {
			return new Result<>(this.key, value, null).value();
		}

		/**
		 * The string that {@link #get} reads back into an equal value.
		 */
		public String propertyString(T value) {
			return value.toString();
		}
	}

	/**
	 * Builds a {@link Property} of the type its parser gives; ofURI, ofBoolean and ofInt parse the
	 * property's string value itself.
	 */
	final class Builder<T> {
		private final Function<String, ? extends T> parser;

		Builder(Function<String, ? extends T> parser) {
			this.parser=parser;
		}

		public Builder<URI> ofURI() {
			return new Builder<>(URI::create);
		}

		public Builder<Boolean> ofBoolean() {
			return new Builder<>(Boolean::parseBoolean);
		}

		public Builder<Integer> ofInt() {
			return new Builder<>(Integer::parseInt);
		}

		public <U> Builder<U> map(Function<? super T, ? extends U> mapper) {
			return new Builder<>(this.parser.andThen(mapper));
		}

		public Property<T> build(String key) {
			return new Property<>(key, this.parser);
		}
	}

	/**
	 * A property's value, or its key with the error that kept it from being read. Missing when
	 * both value and error are null.
	 */
	record Result<T>(String key, @Nullable T valueOrNull, @Nullable String error) {
		/**
		 * A missing result becomes the fallback when that is not null; others stay as they are.
		 */
		public Result<T> or(@Nullable T fallback) {
			return this.valueOrNull==null && this.error==null ? new Result<>(this.key, fallback, null) : this;
		}

		public T value() {
			T value=this.valueOrNull;
			if (value==null) {
				throw new NoSuchElementException(describe());
			}
			return value;
		}

		String describe() {
			return "'"+this.key+"' "+(this.error==null ? "is missing" : this.error);
		}
	}

	/**
	 * Gathers failed results and reports them all at once.
	 */
	final class Validator {
		private final Class<?> type;

		private final List<String> problems=new ArrayList<>();

		private Validator(Class<?> type) {
			this.type=type;
		}

		public static Validator of(Class<?> type) {
			return new Validator(type);
		}

		/**
		 * Records a missing or failed result.
		 */
		public void add(Result<?> result) {
			if (result.valueOrNull()==null) {
				this.problems.add(result.describe());
			}
		}

		/**
		 * Records a failed result only.
		 */
		public void addIfError(Result<?> result) {
			if (result.error()!=null) {
				add(result);
			}
		}

		public void validate() {
			if (!this.problems.isEmpty()) {
				throw new IllegalArgumentException("Invalid properties for "+this.type.getName()+": "+String.join(", ", this.problems));
			}
		}
	}
}
