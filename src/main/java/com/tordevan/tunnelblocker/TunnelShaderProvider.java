/*
 * Tells a DecalBatch to draw every decal in a single group with one shared shader. beforeGroups
 * turns on depth testing, binds the shader and sets its projection and texture unit. beforeGroup
 * and afterGroup enable blending around the group, and afterGroups unbinds the shader and restores
 * depth writes with depth testing off.
 */
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.GroupStrategy;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class TunnelShaderProvider implements GroupStrategy, Disposable
{
	ShaderProgram shader;
	Camera camera;

	public TunnelShaderProvider(Camera camera, ShaderProgram shader)
	{
		this.camera = camera;
		this.shader = shader;
	}
	
	@Override
	public int decideGroup(Decal renderable)
	{
		// Every decal goes into group 0, so they all share one shader and one blend setup.
		return 0;
	}

	@Override
	public ShaderProgram getGroupShader(int shaderId)
	{
		return shader;
	}

	@Override
	public void beforeGroups()
	{
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		// Decals are depth-tested but write no depth, so they don't hide each other. Depth writes
		// are restored in afterGroups().
		Gdx.gl.glDepthMask(false);
		shader.bind();
		shader.setUniformMatrix("u_projTrans", camera.combined);
		// The sampler reads texture unit 0.
		shader.setUniformi("u_texture", 0);
	}

	@Override
	public void beforeGroup(int type, Array<Decal> renderables)
	{
		Gdx.gl.glEnable(GL20.GL_BLEND);

	}

	@Override
	public void afterGroups()
	{
		// GL_TEXTURE_2D and GL_DEPTH_TEST are disabled here, so depth testing is off after the
		// decals are drawn.
		shader.end();
		Gdx.gl.glDisable(GL20.GL_TEXTURE_2D);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(true);
	}

	@Override
	public void afterGroup(int type)
	{
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	@Override
	public void dispose ()
	{
		// This disposes the ShaderProgram passed to the constructor, so that same program cannot
		// be used elsewhere afterwards.
		if (shader != null) shader.dispose();
	}
}
