package com.tordevan.tunnelblocker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.GroupStrategy;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Puts every decal into group 0 and renders them all with one shader.
 */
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
		return 0;
	}

	@Override
	public ShaderProgram a(int shaderId)
	{
		return shader;
	}

	@Override
	public void a()
	{
		Gdx.g.glEnable(GL20.GL_DEPTH_TEST);
		// Decals are depth-tested but write no depth, so they don't hide each other. Depth writes
		// are restored in b().
		Gdx.g.glDepthMask(false);
		shader.e();
		shader.setUniformMatrix("u_projTrans", camera.f_3);
		// The sampler is fixed to texture unit 0.
		shader.setUniformi("u_texture", 0);
	}

	@Override
	public void beforeGroup(int type, Array<Decal> renderables)
	{
		// Blending is on only while a group is drawn and is turned off again after it.
		Gdx.g.glEnable(GL20.GL_BLEND);

	}

	@Override
	public void b()
	{
		shader.f();
		Gdx.g.glDisable(GL20.GL_TEXTURE_2D);
		Gdx.g.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.g.glDepthMask(true);
	}

	@Override
	public void b(int type)
	{
		Gdx.g.glDisable(GL20.GL_BLEND);
	}

	@Override
	public void dispose ()
	{
		// Disposes the shader it was given, so that shader should not also be disposed elsewhere.
		if (shader != null) shader.dispose();
	}
}
