/*
 * A libGDX 3D shader that draws textured meshes with a colour and a base darkness value, using
 * alpha blending. begin sets every per-batch uniform, turns on depth test, back-face culling and
 * blending, and binds the texture to unit 0. render sets only each renderable's world transform,
 * and end unbinds the program. color and baseDarkness are read in begin, so changes apply from the
 * next batch.
 */
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class DarknessShader implements Shader {

	ShaderProgram shader;

	public Color color = new Color();
	public float baseDarkness;
	
	Camera camera;
	RenderContext renderContext;
	Texture texture;
	
	public DarknessShader(Texture texture, ShaderProgram shader)
	{
		this.texture = texture;
		this.shader = shader;
	}
	
	@Override
	public void init () {}

	@Override
	public void begin (Camera camera, RenderContext context) {
		this.camera = camera;
		this.renderContext = context;

		shader.bind();
		shader.setUniformMatrix("u_projTrans", camera.combined);
        shader.setUniformf("u_color", color);
        shader.setUniformf("u_baseDarkness", baseDarkness);

		context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
        // Standard alpha blending gives result = src*a + dst*(1-a); a fragment with alpha 0.25
        // keeps 75% of what lies behind it.
        context.setBlending(true, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		// The texture goes on unit 0, and the sampler uniform below is pointed at that same unit.
		texture.bind(0);
		shader.setUniformi("u_texture", 0);
	}

	@Override
	public void render (Renderable renderable) {
		
		shader.setUniformMatrix("u_worldTrans", renderable.worldTransform);
		
		// Unlike ColorShader, this keeps the mesh part's own primitive type.
		renderable.meshPart.render(shader);
		
	}

	@Override
	public void end() {
		shader.end();
	}

	@Override
	public void dispose() {}

	@Override
	public int compareTo(Shader other) {
		return 0;
	}

	@Override
	public boolean canRender (Renderable renderable) {
		return true;
	}
}
