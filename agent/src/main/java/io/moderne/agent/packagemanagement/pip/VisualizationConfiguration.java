/*
 * Jackson-bound holder of one nullable flag, useOnlyConfigured; repeated references to one
 * instance are written as integer @ref ids.
 */
package io.moderne.agent.packagemanagement.pip;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class VisualizationConfiguration {
    @Nullable
    Boolean useOnlyConfigured;
}
